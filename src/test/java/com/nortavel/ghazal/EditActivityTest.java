/*
 * Drives EditActivity under Robolectric with the same mode, text, src, cat and idx extras that the
 * keyboard's panels put in their Intents. Each test opens the activity, fills its text field or
 * taps a button found by its label through ImeTest.find, and then checks the JSON strings stored
 * in the "g" preferences and the latest toast. Every call to open replaces a, so each assertion
 * that follows applies to the most recently opened screen.
 */
package com.nortavel.ghazal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** EditActivity opened with the extras that the keyboard's panels send. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences sp = app.getSharedPreferences("g", 0);
    EditActivity a;

    /**
     * setup() takes the activity through create, start and resume, so its views exist and can be
     * searched as soon as this returns.
     */
    void open(Intent extras) { a = Robolectric.buildActivity(EditActivity.class, extras.setClass(app, EditActivity.class)).setup().get(); }
    void tap(String label) { ImeTest.find(a.getWindow().getDecorView(), label).performClick(); }
    /**
     * Puts the text into the edit field and then taps the save button labelled حفظ, the same way a
     * user would.
     */
    void save(String text) { a.et.setText(text); tap("حفظ"); }
    String get(String k) { return sp.getString(k, null); }
    /**
     * Returns the "i" array of category cat from the stored "phr" JSON, as text, so a whole list
     * can be compared in one assertion.
     */
    String phrases(int cat) throws Exception { return new JSONArray(get("phr")).getJSONObject(cat).getJSONArray("i").toString(); }
    void clip(String text, String src) { open(new Intent().putExtra("mode", "clip").putExtra("text", text).putExtra("src", src)); }

    /**
     * A name that matches a default category is refused with a toast, "phr" stays unset and the
     * screen stays open; a new name then stores the defaults with the new category appended, with
     * an empty item list, and the screen finishes.
     */
    @Test public void newCategoryKeepsTheDefaultsAndRefusesADuplicate() throws Exception {
        open(new Intent().putExtra("mode", "cat"));
        save("دعاء");
        assertEquals("التصنيف موجود", ShadowToast.getTextOfLatestToast());
        assertNull(get("phr")); assertFalse(a.isFinishing());
        save("شعر");
        assertEquals(Ime.defaultPhrases().put(new org.json.JSONObject().put("n", "شعر").put("i", new JSONArray())).toString(), get("phr"));
        assertTrue(a.isFinishing());
    }

    /**
     * Text made only of spaces counts as empty, so it is refused with a toast and the screen does
     * not close.
     */
    @Test public void emptyTextIsRefused() {
        clip("قديم", "clip");
        save("  ");
        assertEquals("اكتب حاجة الأول", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /**
     * Editing "ب" in clips replaces it at index 1. By the time the pin entry "ب" is deleted, clips
     * already holds "بب", so clips stays the same. Deleting "ج" from clips then shortens that
     * list.
     */
    @Test public void clipEditsReplaceInPlaceAndDeleteFromBothLists() {
        sp.edit().putString("clips", "[\"أ\",\"ب\",\"ج\"]").putString("pins", "[\"ب\"]").apply();
        clip("ب", "clip"); save("بب");
        assertEquals("[\"أ\",\"بب\",\"ج\"]", get("clips"));
        clip("ب", "pin"); tap("حذف");
        assertEquals("[]", get("pins")); assertEquals("[\"أ\",\"بب\",\"ج\"]", get("clips"));
        clip("ج", "clip"); tap("حذف");
        assertEquals("[\"أ\",\"بب\"]", get("clips"));
    }

    /**
     * Pinning moves the text from clips to the head of pins, and unpinning moves it back to the
     * head of clips. With 12 pins already stored, pinning is refused with a toast and pins is left
     * exactly as it was.
     */
    @Test public void pinMovesToThePinsHeadUpToTwelve() {
        sp.edit().putString("clips", "[\"أ\",\"ب\"]").putString("pins", "[\"ج\"]").apply();
        clip("ب", "clip"); tap("تثبيت");
        assertEquals("[\"ب\",\"ج\"]", get("pins")); assertEquals("[\"أ\"]", get("clips"));
        clip("ب", "pin"); tap("إلغاء التثبيت");
        assertEquals("[\"ج\"]", get("pins")); assertEquals("[\"ب\",\"أ\"]", get("clips"));
        String twelve = "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\",\"12\"]";
        sp.edit().putString("pins", twelve).apply();
        clip("أ", "clip"); tap("تثبيت");
        assertEquals("وصلت للحد الأقصى (12)", ShadowToast.getTextOfLatestToast());
        assertEquals(twelve, get("pins")); assertFalse(a.isFinishing());
    }

    /**
     * The new-phrase screen that is started gets category 2 from the saved phrCat, and it gets the
     * field's edited text rather than the text extra it was opened with.
     */
    @Test public void toPhrasesOpensANewPhraseWithTheFieldText() {
        sp.edit().putInt("phrCat", 2).apply();
        clip("أ", "clip"); a.et.setText("أب"); tap("للجمل");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("phr_new 2 أب", i.getStringExtra("mode") + " " + i.getIntExtra("cat", -1) + " " + i.getStringExtra("text"));
    }

    /**
     * The spinner overrides the cat extra, so the phrase is appended to category 2 and phrCat
     * becomes 2. Deleting index 0 shifts the remaining items forward. Category 9 does not exist,
     * so the save fails with a toast and the screen stays open.
     */
    @Test public void phrasesAreAddedEditedAndDeleted() throws Exception {
        open(new Intent().putExtra("mode", "phr_new").putExtra("cat", 0));
        a.catSpin.setSelection(2); save("عيد سعيد");
        assertEquals("[\"كل سنة وانت طيب\",\"مبروك من القلب\",\"رمضان كريم\",\"عيد سعيد\"]", phrases(2));
        assertEquals(2, sp.getInt("phrCat", 0));
        open(new Intent().putExtra("mode", "phr_edit").putExtra("cat", 1).putExtra("idx", 1).putExtra("text", "الله يسعدك"));
        save("الله يسعدك ويحفظك");
        assertEquals("[\"ربنا يحفظك\",\"الله يسعدك ويحفظك\",\"جزاك الله خير\"]", phrases(1));
        open(new Intent().putExtra("mode", "phr_edit").putExtra("cat", 1).putExtra("idx", 0)); tap("حذف");
        assertEquals("[\"الله يسعدك ويحفظك\",\"جزاك الله خير\"]", phrases(1));
        open(new Intent().putExtra("mode", "phr_edit").putExtra("cat", 9).putExtra("idx", 0)); save("س");
        assertEquals("مقدرتش أحفظ", ShadowToast.getTextOfLatestToast()); assertFalse(a.isFinishing());
    }

    /**
     * The first tap on delete for the non-empty category 0 leaves all three categories in place,
     * and the second tap removes it. A category with no items is removed on the first tap.
     */
    @Test public void categoriesAreRenamedAndDeletedWithASecondTapWhenNotEmpty() throws Exception {
        open(new Intent().putExtra("mode", "cat_edit").putExtra("cat", 0).putExtra("text", "تحيات")); save("ترحيب");
        assertEquals("ترحيب", new JSONArray(get("phr")).getJSONObject(0).getString("n"));
        open(new Intent().putExtra("mode", "cat_edit").putExtra("cat", 0)); tap("حذف");
        assertEquals(3, new JSONArray(get("phr")).length()); assertFalse(a.isFinishing());
        tap("حذف");
        assertEquals("دعاء", new JSONArray(get("phr")).getJSONObject(0).getString("n"));
        sp.edit().putString("phr", "[{\"n\":\"فاضي\",\"i\":[]}]").apply();
        open(new Intent().putExtra("mode", "cat_edit").putExtra("cat", 0)); tap("حذف");
        assertEquals("[]", get("phr"));
    }
}
