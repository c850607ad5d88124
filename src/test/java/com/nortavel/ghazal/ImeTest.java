/*
 * Binds an Ime created by Robolectric to a real EditText through InputMethod.startInput, so
 * commits and editor actions reach that widget. Tests tap keys found by their visible label in the
 * view from onCreateInputView, then check the field's text, the suggestion strip, the stored
 * "clips" list and the Intents that were started. The same keyboard view stays in use while bind
 * swaps in new fields with different input types and options.
 */
package com.nortavel.ghazal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keyboard bound to a real EditText, as the input-method framework binds it. */
@RunWith(RobolectricTestRunner.class)
public class ImeTest {
    Application app = RuntimeEnvironment.getApplication();
    Ime ime; View kb; EditText et;
    SharedPreferences sp = app.getSharedPreferences("g", 0);

    /** The first view under v that shows text t. */
    static View find(View v, String t) {
        // The search is depth-first and matches only exact text, so the first view in tree order
        // wins. When nothing matches it returns null, and tap then throws a NullPointerException.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Taps the keys in the given order, looking each one up from the root of the keyboard view.
     */
    void tap(String... keys) { for (String k : keys) find(kb, k).performClick(); }

    void bind(int inputType, int imeOptions) {
        // Every call creates a fresh field. The EditorInfo is filled by onCreateInputConnection
        // and passed to startInput, which makes the service run onStartInput again and recompute
        // its field flags.
        et = new EditText(app); et.setInputType(inputType); et.setImeOptions(imeOptions);
        EditorInfo ei = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(et.onCreateInputConnection(ei), ei);
    }

    @Before public void setUp() {
        ime = Robolectric.setupService(Ime.class); kb = ime.onCreateInputView();
        // A multi-line text field with no IME options, so ↵ inserts a newline instead of
        // performing an action.
        bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
    }

    @Test public void typesDeletesAndEnters() {
        // ⌫ removes the first ب, the second ب follows ح, and then a space, ا and a newline are
        // added, which gives "حب ا\n".
        tap("ح", "ب", "⌫", "ب", "مسافة", "ا", "↵");
        assertEquals("حب ا\n", et.getText().toString());
        // With IME_ACTION_SEND set, ↵ performs that action on the field instead of typing a
        // newline.
        bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
        int[] action = {0}; et.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
        tap("ب", "↵");
        assertEquals("ب " + EditorInfo.IME_ACTION_SEND, et.getText() + " " + action[0]);
    }

    @Test public void suggestsForTheWordBeforeTheCursor() {
        tap("ح", "ب");
        // After the word حب, the strip's first key is ❤️, and tapping it appends the emoji
        // directly after the word.
        assertEquals("❤️", ((TextView) ime.strip.getChildAt(0)).getText().toString());
        ime.strip.getChildAt(0).performClick();
        assertEquals("حب❤️", et.getText().toString());
        // The new word ذذ has no match, so the strip falls back to the default row.
        tap("مسافة", "ذ", "ذ");
        assertEquals(Emoji.DEFAULT_ROW.split(",").length, ime.strip.getChildCount());
    }

    @Test public void decoratesTheTextBeforeTheCursor() {
        // Decorating replaces all the text before the cursor, including the space, with Deco's
        // output for that same text.
        tap("س", "ل", "ا", "م", "مسافة", "ع", "ل", "ي", "ك", "م", "زخرف");
        assertEquals(Deco.decorate("سلام عليكم"), et.getText().toString());
    }

    @Test public void insertsFromAnEmojiCategory() {
        tap("😀", Emoji.ICON[2]);
        assertNotNull(find(kb, Emoji.NAME[2]));
        // Index 1 is the second emoji of category 2, loaded the same way the panel loads it.
        String e = Emoji.loadCategory(app, 2)[1];
        tap(e);
        assertEquals(e, et.getText().toString());
    }

    void copy(String t) { app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", t)); }

    @Test public void capturesCopiesOnlyFromPlainFields() {
        copy("عادي");
        // Copies made while a password field or a field with IME_FLAG_NO_PERSONALIZED_LEARNING is
        // bound are not stored. Copying "عادي" again moves it ahead of "تاني".
        bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0); copy("سر");
        bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING); copy("خاص");
        bind(InputType.TYPE_CLASS_TEXT, 0); copy("تاني"); copy("عادي");
        assertEquals("[\"عادي\",\"تاني\"]", sp.getString("clips", null));
    }

    @Test public void withTheSwitchOffOnlyTheExplicitCopyStores() {
        // Tapping the switch's label turns clipOn off, so the automatic copy is skipped and only
        // the explicit copy of the selection at positions 0 to 2 is stored.
        tap("⚙", "سجل المنسوخ (يحفظ اللي بتنسخه)");
        copy("تلقائي");
        et.setText("نص طويل"); et.setSelection(0, 2);
        tap("📋", "نسخ المحدد");
        assertEquals("[\"نص\"]", sp.getString("clips", null));
        find(kb, "نص").performLongClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("clip نص clip", i.getStringExtra("mode") + " " + i.getStringExtra("text") + " " + i.getStringExtra("src"));
    }

    @Test public void phrasePanelShowsTheDefaultsAndInserts() {
        // دعاء is the second default category, so the long press sends category 1 and index 1 for
        // its second phrase.
        tap("💬", "دعاء", "الله يسعدك");
        assertEquals("الله يسعدك", et.getText().toString());
        find(kb, "الله يسعدك").performLongClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("phr_edit 1 1", i.getStringExtra("mode") + " " + i.getIntExtra("cat", -1) + " " + i.getIntExtra("idx", -1));
    }

    @Test public void settingsPanelOffersANewerVersion() {
        // These stored update values make the settings panel show the newer-version entry, and
        // tapping it opens the stored download address.
        sp.edit().putInt("upd_code", 2).putString("upd_name", "1.1").putString("upd_url", "https://dl.example/g.apk").apply();
        tap("⚙", "⬇ فيه نسخة أحدث: 1.1");
        assertEquals("https://dl.example/g.apk", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
