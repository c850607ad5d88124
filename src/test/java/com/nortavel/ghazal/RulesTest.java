/*
 * Calls Deco.decorate, Suggest.find and Emoji.loadCategory directly and compares their results
 * with fixed expected values, without building any view.
 */
package com.nortavel.ghazal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that decoration, suggestions and the emoji picker rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void decoPlacesOneTatweelAndRewritesFinalYeh() {
        // Each expected result has a single tatweel in each word. Words that already contain a
        // tatweel, and the word الله, come back unchanged, and Latin text, digits and punctuation
        // pass through untouched.
        assertEquals("سلـام", Deco.decorate("سلام"));
        assertEquals("علـۍٖ", Deco.decorate("علي"));
        assertEquals("ڪتـب", Deco.decorate("كتب"));
        assertEquals("شـيء", Deco.decorate("شيء"));
        assertEquals("من سـمـا", Deco.decorate("من سـمـا"));
        assertEquals("الله", Deco.decorate("الله"));
        assertEquals("hi 12, سلـام!", Deco.decorate("hi 12, سلام!"));
    }

    @Test public void suggestPrefersExactKeysOverPrefixes() {
        // Exact key matches are listed before prefix matches, and the limit caps how many are
        // returned: with a limit of 2, هه gives two results.
        assertEquals(List.of("🎉", "🌙", "🎁", "😊"), Suggest.find("عيد", 10));
        assertEquals(List.of("❤️", "😍", "🥰", "😘"), Suggest.find("حبيب", 10));
        assertEquals(List.of("😂", "🤣"), Suggest.find("هه", 2));
    }

    @Test public void suggestNeedsTwoLettersAfterNormalising() {
        // Once tatweel and diacritics are removed, fewer than two letters give nothing. Teh
        // marbuta and heh, hamzated alef and bare alef, and upper and lower case all give the same
        // results.
        assertTrue(Suggest.find("ه", 10).isEmpty());
        assertTrue(Suggest.find("هـً", 10).isEmpty());
        assertTrue(Suggest.find("حبً", 10).size() > 0);
        assertTrue(Suggest.find("عي", 10).isEmpty());
        assertEquals(Suggest.find("قهوه", 10), Suggest.find("قهوة", 10));
        assertEquals(Suggest.find("اهلا", 10), Suggest.find("أهلا", 10));
        assertEquals(Suggest.find("lol", 10), Suggest.find("LOL", 10));
    }

    @Test public void emojiCategoriesAreParsedOnceFromTheAsset() {
        String[] flags = Emoji.loadCategory(RuntimeEnvironment.getApplication(), 8);
        assertEquals("🏳️", flags[0]);
        // The second load returns the same array instance, so each category is parsed once and
        // then reused; each of the nine categories is expected to be non-empty.
        assertSame(flags, Emoji.loadCategory(RuntimeEnvironment.getApplication(), 8));
        for (int i = 0; i < 9; i++) assertTrue(Emoji.loadCategory(RuntimeEnvironment.getApplication(), i).length > 0);
    }
}
