/*
 * The keyboard. Its view is built in code: a top row (letters, ⚙, emoji, clips, phrases,
 * decorate), an emoji suggestion strip, and a body that holds the letters or one panel. Panels
 * are rebuilt from the "g" preferences each time they are shown, so EditActivity's saves appear.
 * Copied text enters clip history under ClipPolicy's rules.
 */
package com.nortavel.ghazal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.nortavel.ghazal.SettingsActivity.ACC;
import static com.nortavel.ghazal.SettingsActivity.BG;
import static com.nortavel.ghazal.SettingsActivity.CARD;
import static com.nortavel.ghazal.SettingsActivity.DIM;
import static com.nortavel.ghazal.SettingsActivity.TXT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ime extends InputMethodService implements ClipboardManager.OnPrimaryClipChangedListener {
    /**
     * Three rows of 11 letters each; showKeys builds one key per character.
     */
    static final String[] ROWS = {"ضصثقفغعهخحج", "شسيبلاتنمكط", "ذئءؤرىةوزظد"};
    /**
     * Three categories as JSON objects, each with a name under "n" and its phrases under "i".
     * phrasePanel reads the same shape.
     */
    static final String DEF = "[{\"n\":\"تحيات\",\"i\":[\"السلام عليكم ورحمة الله\",\"صباح الخير\",\"مساء الخير\"]},"
        + "{\"n\":\"دعاء\",\"i\":[\"ربنا يحفظك\",\"الله يسعدك\",\"جزاك الله خير\"]},"
        + "{\"n\":\"مناسبات\",\"i\":[\"كل سنة وانت طيب\",\"مبروك من القلب\",\"رمضان كريم\"]}]";
    /**
     * sp holds clipOn, clips, pins and phrCat among other keys. cm is kept in a field so onDestroy
     * can remove the same listener it added.
     */
    SharedPreferences sp; Typeface amiri, kufi; ClipboardManager cm;
    /**
     * strip is the row inside the horizontal scroller, which suggest refills. body is the
     * fixed-height container that show empties for each panel.
     */
    LinearLayout strip, body;
    /** Flags of the field now being edited, from ClipPolicy.sensitiveField. */
    boolean passwordField, noPersonal;
    /** The phrase category shown in the phrase panel. */
    int cat;

    /** The phrase categories used while none are stored; a new array on each call. */
    static JSONArray defaultPhrases() {
        // Throwable is caught so a parse failure gives an empty array instead of an error. A fresh
        // array on each call lets a caller add to it without changing DEF.
        try { return new JSONArray(DEF); } catch (Throwable t) { return new JSONArray(); }
    }

    /**
     * Converts dp to pixels by the screen density, dropping the fraction: at density 2.75, dp(46)
     * is 126.5 and becomes 126.
     */
    int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density); }
    GradientDrawable rounded(int c, int r) { GradientDrawable g = new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }

    @Override public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("g", MODE_PRIVATE);
        amiri = Typeface.createFromAsset(getAssets(), "Amiri.ttf");
        kufi = Typeface.createFromAsset(getAssets(), "Tajawal.ttf");
        cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The listener stays registered until onDestroy, so copies are reported for as long as the
        // service lives, not only while a panel is shown.
        cm.addPrimaryClipChangedListener(this);
        Updater.check(this, null);
    }

    @Override public void onDestroy() { cm.removePrimaryClipChangedListener(this); super.onDestroy(); }

    @Override public void onStartInput(EditorInfo ei, boolean restarting) {
        super.onStartInput(ei, restarting);
        // Each flag comes from one source. inputType with options 0 gives passwordField, and
        // imeOptions with type 0 gives noPersonal, so ClipPolicy sees the two conditions apart.
        passwordField = ClipPolicy.sensitiveField(ei.inputType, 0);
        noPersonal = ClipPolicy.sensitiveField(0, ei.imeOptions);
    }

    /**
     * Each time the keyboard is shown it starts on the letters, whatever panel was open before.
     */
    @Override public void onStartInputView(EditorInfo ei, boolean restarting) { super.onStartInputView(ei, restarting); showKeys(); }

    @Override public View onCreateInputView() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout top = new LinearLayout(this);
        // The root is right-to-left, so the letters button sits at the right edge. The five
        // buttons of weight 1 and decorate's 1.5 add up to 6.5, which gives decorate 1.5/6.5 of
        // the width.
        add(top, key("أبج", kufi, ACC, v -> showKeys()), 1); add(top, key("⚙", null, ACC, v -> settingsPanel()), 1);
        add(top, key("😀", null, ACC, v -> emojiPanel(0)), 1); add(top, key("📋", null, ACC, v -> clipPanel()), 1);
        // Opens on the category saved as phrCat, which the tests show EditActivity setting when a
        // phrase is saved; tapping a tab inside the panel changes only the field.
        add(top, key("💬", null, ACC, v -> { cat = sp.getInt("phrCat", 0); phrasePanel(); }), 1);
        add(top, key("زخرف", kufi, ACC, v -> decorate()), 1.5f);
        root.addView(top);
        // Keys in the strip keep their own widths, and the scroller pans when there are more than
        // fit.
        HorizontalScrollView hs = new HorizontalScrollView(this); strip = new LinearLayout(this); hs.addView(strip);
        root.addView(hs);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The fixed 216dp height means the letters and every panel take the same space, and each
        // panel's scroll column fills what is left.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, dp(216)));
        showKeys();
        return root;
    }

    TextView key(String s, Typeface tf, int fg, View.OnClickListener on) {
        TextView k = new TextView(this); k.setText(s); k.setTypeface(tf); k.setTextSize(19); k.setTextColor(fg);
        k.setGravity(Gravity.CENTER); k.setBackground(rounded(CARD, 8));
        // Haptic feedback fires before the handler runs. With a null handler no listener is set at
        // all, so headings and empty-list notes are plain labels.
        if (on != null) k.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); on.onClick(v); });
        return k;
    }

    /** Adds v to a row; with weight 0 it keeps its own width, with room around its text. */
    void add(LinearLayout row, View v, float weight) {
        if (weight == 0) v.setPadding(dp(12), 0, dp(12), 0);
        // Weighted views get width 0 so the row is shared out by weight, and each entry is 46dp
        // high with 2dp margins. The bottom key row's weights add up to 11 (1.5 + 3 + 4 + 1 +
        // 1.5), so the space bar gets 4/11 of the width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(weight > 0 ? 0 : WRAP_CONTENT, dp(46), weight); p.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(v, p);
    }

    /** Empties the body and gives it a new vertical panel that fills it. */
    LinearLayout show() {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL);
        // Removing the body's children drops the previous panel's views, so each panel is rebuilt
        // from the current preferences whenever it is shown.
        body.removeAllViews(); body.addView(p, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); return p;
    }

    /** A scrolling column below the panel's head, filling what is left. */
    LinearLayout column(LinearLayout p) {
        ScrollView sv = new ScrollView(this); LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the scroller whatever height the panel's head leaves.
        sv.addView(c); p.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); return c;
    }

    /** Opens EditActivity with the given extras, as a new task from the service. */
    void edit(Intent extras) { startActivity(extras.setClass(this, EditActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }

    /** One text entry of a list: a tap inserts it, a long press opens it in EditActivity. */
    void item(LinearLayout c, String label, String text, Intent extras) {
        // The label is what is shown but text is what gets inserted, so a pin's 📌 prefix never
        // reaches the field. These entries wrap their height and show at most two lines, instead
        // of using add's fixed 46dp.
        TextView t = key(label, amiri, TXT, v -> press(text)); t.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        t.setMaxLines(2); t.setPadding(dp(10), dp(4), dp(10), dp(4));
        // Returning true consumes the long press, so no tap insertion follows it.
        t.setOnLongClickListener(v -> { edit(extras); return true; });
        c.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void showKeys() {
        LinearLayout p = show();
        for (String r : ROWS) {
            // Inside the right-to-left root, each row is forced left to right, so the letters are
            // laid out in their string order starting from the left.
            LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            for (char ch : r.toCharArray()) { String s = String.valueOf(ch); add(row, key(s, amiri, TXT, v -> press(s)), 1); }
            p.addView(row);
        }
        LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // In the bottom row, ⌫ and ↵ have weight 1.5 each, the four single keys have weight 1, and
        // the space bar has weight 4.
        add(row, key("⌫", null, ACC, v -> del()), 1.5f);
        for (String s : new String[] {"أ", "إ", "،"}) add(row, key(s, amiri, TXT, v -> press(s)), 1);
        add(row, key("مسافة", kufi, DIM, v -> press(" ")), 4);
        add(row, key("؟", amiri, TXT, v -> press("؟")), 1);
        add(row, key("↵", null, ACC, v -> enter()), 1.5f);
        p.addView(row);
        // Refreshes the strip so it matches the word before the cursor when the letters are
        // reopened.
        suggest();
    }

    /** Commits s, then refreshes the strip. */
    void press(String s) {
        InputConnection ic = getCurrentInputConnection();
        // Without a connection nothing is committed, but the strip is still refreshed.
        if (ic != null) ic.commitText(s, 1);
        suggest();
    }

    /** ⌫: the selection, or the code point before the cursor. */
    void del() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence sel = ic.getSelectedText(0);
        // Committing an empty string replaces a selection. Otherwise one code point is removed, so
        // a character stored as a surrogate pair goes in a single press.
        if (sel != null && sel.length() > 0) ic.commitText("", 1); else ic.deleteSurroundingTextInCodePoints(1, 0);
        suggest();
    }

    /** ↵: the field's editor action where it has one, else a new line. */
    void enter() {
        // IME_ACTION_UNSPECIFIED is 0 and IME_ACTION_NONE is 1, so only a field that names an
        // action, such as SEND (4), gets that action. A multi-line field with options 0, or any
        // field with IME_FLAG_NO_ENTER_ACTION set, gets a newline instead.
        EditorInfo ei = getCurrentInputEditorInfo(); int a = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
        InputConnection ic = getCurrentInputConnection();
        if (ic != null && a > EditorInfo.IME_ACTION_NONE && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) ic.performEditorAction(a);
        else press("\n");
    }

    /** Emojis for the word before the cursor, or the default row. */
    void suggest() {
        strip.removeAllViews();
        InputConnection ic = getCurrentInputConnection();
        CharSequence b = ic == null ? null : ic.getTextBeforeCursor(40, 0);
        // At most 40 characters are read. Splitting on whitespace with limit -1 keeps a trailing
        // empty element, so right after a space the last word is empty. split always returns at
        // least one element, so w.length - 1 is a valid index.
        String[] w = (b == null ? "" : b.toString()).split("\\s", -1);
        // Takes up to 10 matches. When there are none, the comma-separated default row is shown
        // instead.
        List<String> l = Suggest.find(w[w.length - 1], 10);
        for (String e : l.isEmpty() ? Arrays.asList(Emoji.DEFAULT_ROW.split(",")) : l) add(strip, key(e, null, TXT, v -> press(e)), 0);
    }

    /** Replaces the text before the cursor with its decorated form. */
    void decorate() {
        InputConnection ic = getCurrentInputConnection();
        // Only the last 4000 characters before the cursor are replaced. With no connection, or
        // nothing before the cursor, the method does nothing.
        CharSequence b = ic == null ? null : ic.getTextBeforeCursor(4000, 0);
        if (b == null || b.length() == 0) return;
        // The batch makes the delete and the commit reach the editor as one change.
        // deleteSurroundingText counts UTF-16 units, the same unit as b.length().
        ic.beginBatchEdit(); ic.deleteSurroundingText(b.length(), 0); ic.commitText(Deco.decorate(b.toString()), 1); ic.endBatchEdit();
    }

    void emojiPanel(int ci) {
        LinearLayout p = show(), tabs = new LinearLayout(this);
        // Nine category tabs, indexed the same way as Emoji.ICON and Emoji.NAME. Tapping a tab
        // rebuilds the whole panel for that index.
        for (int i = 0; i < 9; i++) {
            int j = i; TextView t = key(Emoji.ICON[i], null, TXT, v -> emojiPanel(j));
            if (i == ci) t.setBackground(rounded(ACC, 8));
            add(tabs, t, 1);
        }
        p.addView(tabs);
        // With a null listener and the background cleared, the key builder produces a plain
        // heading.
        TextView title = key(Emoji.NAME[ci], kufi, ACC, null); title.setBackground(null); title.setTextSize(15); p.addView(title);
        LinearLayout c = column(p), row = null; String[] em = Emoji.loadCategory(this, ci);
        for (int i = 0; i < em.length; i++) {
            // A new row starts at every index divisible by 8, so each row holds up to 8 emoji.
            if (i % 8 == 0) { row = new LinearLayout(this); c.addView(row); }
            String e = em[i]; add(row, key(e, null, TXT, v -> press(e)), 1);
        }
        // Pads the last row with empty weighted views so its emoji keep the width of a full row.
        // With 13 emoji, 13 % 8 is 5, so three blanks follow (i = 5, 6, 7); a multiple of 8, or an
        // empty category, adds none.
        for (int i = em.length % 8; i > 0 && i < 8; i++) add(row, new View(this), 1);
    }

    void settingsPanel() {
        LinearLayout p = show();
        Switch s = new Switch(this); s.setText("سجل المنسوخ (يحفظ اللي بتنسخه)"); s.setTypeface(amiri); s.setTextSize(17); s.setTextColor(TXT);
        // Capture counts as on until it is turned off, the same default that onPrimaryClipChanged
        // reads for clipOn.
        s.setChecked(sp.getBoolean("clipOn", true)); s.setPadding(dp(12), dp(8), dp(12), dp(8));
        s.setOnCheckedChangeListener((v, on) -> sp.edit().putBoolean("clipOn", on).apply());
        p.addView(s);
        // This entry appears only when Updater.has is true, and its tap hands off to Updater.open.
        if (Updater.has(this)) add(p, key("⬇ فيه نسخة أحدث: " + Updater.name(this), kufi, ACC, v -> Updater.open(this)), 0);
    }

    /** Passive capture of a copy, under the ⚙ switch and the current field's flags. */
    @Override public void onPrimaryClipChanged() {
        ClipData d = cm.getPrimaryClip();
        // Only the first item is used. getText is null for a clip without text, and store ignores
        // null. mayStore weighs the switch together with the current field's two flags.
        if (d != null && d.getItemCount() > 0 && ClipPolicy.mayStore(sp.getBoolean("clipOn", true), passwordField, noPersonal)) store(d.getItemAt(0).getText());
    }

    /** Puts t at the head of the clips, an equal entry removed first. */
    void store(CharSequence t) {
        if (t == null || t.length() == 0) return;
        // Removing an equal string first moves a repeated copy to the head instead of listing it
        // twice: clips [b, a] plus a copy of a become [a, b].
        List<String> clips = EditActivity.loadList(sp, "clips"); clips.remove(t.toString()); clips.add(0, t.toString());
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // panel build already sees the new list.
        sp.edit().putString("clips", new JSONArray(clips).toString()).apply();
    }

    /** Explicit copy of the selection: stored whatever the ⚙ switch says. */
    void copy() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence t = ic == null ? null : ic.getSelectedText(0);
        if (t == null || t.length() == 0) return;
        // The field flags still apply here; only the switch is ignored. The clipboard is set
        // either way.
        if (ClipPolicy.mayStoreExplicit(passwordField, noPersonal)) store(t);
        // Setting the primary clip can also fire onPrimaryClipChanged, and store's removal of an
        // equal entry keeps that from adding a second copy.
        cm.setPrimaryClip(ClipData.newPlainText("", t));
        // Rebuilt so the newly copied entry shows at once.
        clipPanel();
    }

    void clipPanel() {
        LinearLayout p = show(), head = new LinearLayout(this);
        add(head, key("نسخ المحدد", kufi, ACC, v -> copy()), 1); p.addView(head);
        LinearLayout c = column(p);
        List<String> pins = EditActivity.loadList(sp, "pins"), clips = EditActivity.loadList(sp, "clips");
        // Pins are listed first. src tells EditActivity which list a long-pressed entry came from.
        for (String s : pins) item(c, "📌 " + s, s, new Intent().putExtra("mode", "clip").putExtra("text", s).putExtra("src", "pin"));
        for (String s : clips) item(c, s, s, new Intent().putExtra("mode", "clip").putExtra("text", s).putExtra("src", "clip"));
        // The note appears only when both lists are empty.
        if (pins.isEmpty() && clips.isEmpty()) add(c, key("مفيش حاجة متنسخة لسه", amiri, DIM, null), 0);
    }

    void phrasePanel() {
        LinearLayout p = show(), tabs = new LinearLayout(this);
        JSONArray arr = EditActivity.loadPhrases(sp);
        // Keeps cat within the stored categories: with 3 categories, a saved 5 becomes 2. With
        // none, min gives -1 and max gives 0, optJSONObject(0) is null, and the panel shows only
        // the add-category tab, with no items and no add-phrase button.
        cat = Math.max(0, Math.min(arr.length() - 1, cat));
        for (int i = 0; i < arr.length(); i++) {
            int j = i; String n = arr.optJSONObject(i).optString("n");
            // The selected tab gets BG-coloured text on an ACC background. A tap stores the index
            // in cat and rebuilds the panel, without writing phrCat.
            TextView t = key(n, kufi, i == cat ? BG : TXT, v -> { cat = j; phrasePanel(); });
            if (i == cat) t.setBackground(rounded(ACC, 8));
            // A long press sends the tab's index and its current name, for renaming or deleting
            // that category.
            t.setOnLongClickListener(v -> { edit(new Intent().putExtra("mode", "cat_edit").putExtra("cat", j).putExtra("text", n)); return true; });
            add(tabs, t, 0);
        }
        add(tabs, key("+ تصنيف", kufi, ACC, v -> edit(new Intent().putExtra("mode", "cat"))), 0);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(tabs); p.addView(hs);
        LinearLayout c = column(p);
        JSONObject o = arr.optJSONObject(cat);
        // optJSONArray returns null when "i" is missing or is not an array, and the loop's null
        // check covers that case.
        JSONArray items = o == null ? new JSONArray() : o.optJSONArray("i");
        for (int i = 0; items != null && i < items.length(); i++) {
            String s = items.optString(i);
            // Each entry carries its category and its position, which EditActivity uses to replace
            // or delete it in place.
            item(c, s, s, new Intent().putExtra("mode", "phr_edit").putExtra("cat", cat).putExtra("idx", i).putExtra("text", s));
        }
        if (o != null) add(c, key("+ جملة", kufi, ACC, v -> edit(new Intent().putExtra("mode", "phr_new").putExtra("cat", cat))), 0);
    }
}
