/*
 * Shows a small form for editing one stored item: a clip entry, a new or edited phrase, or a new
 * or renamed phrase category, as chosen by the "mode" extra. All data lives in the "g" preferences
 * as JSON: "clips" and "pins" are string arrays, and "phr" is an array of category objects with a
 * name "n" and an item array "i". The caller passes the original text, its "src" list and
 * "cat"/"idx" positions as extras. save, del and pin each reload the stored lists, change them,
 * write them back and finish.
 */
package com.nortavel.ghazal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.nortavel.ghazal.SettingsActivity.ACC;
import static com.nortavel.ghazal.SettingsActivity.BG;
import static com.nortavel.ghazal.SettingsActivity.DIM;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small editor for clipboard entries, phrases and phrase categories. */
public class EditActivity extends Activity {
    /**
     * mode decides both the layout built in onCreate and the branch taken by save and del; catSpin
     * is created only in phr_new mode.
     */
    String mode; SharedPreferences sp; EditText et; Spinner catSpin; Typeface amiri, kufi;
    /**
     * Set by the first delete tap on a non-empty category so that the next tap really deletes it.
     */
    boolean armed = false;
    /**
     * Converts dp to pixels with truncation, e.g. 10 dp at density 2.75 gives 27 px.
     */
    int dp(int d) { return (int)(d * getResources().getDisplayMetrics().density); }
    GradientDrawable box(int color) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(10)); return g; }
    /** Stored phrase categories, or the defaults when none are stored or they fail to parse. */
    static JSONArray loadPhrases(SharedPreferences sp) {
        // Any parse error is swallowed, so unreadable stored JSON is replaced by the defaults, and
        // a later save writes those defaults plus the change.
        try { String raw = sp.getString("phr", null);
            if (raw != null) return new JSONArray(raw); } catch (Throwable t) {}
        return Ime.defaultPhrases();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setFinishOnTouchOutside(true); // tap outside cancels
        sp = getSharedPreferences("g", MODE_PRIVATE);
        amiri = Typeface.createFromAsset(getAssets(), "Amiri.ttf"); kufi = Typeface.createFromAsset(getAssets(), "Tajawal.ttf");
        mode = getIntent().getStringExtra("mode");
        // Without a mode the editor works on clips; save and del send any mode they do not name to
        // the phrase-item branch.
        if (mode == null) mode = "clip";
        String text = getIntent().getStringExtra("text");
        if (text == null) text = "";
        LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(BG);
        ll.setPadding(dp(18), dp(18), dp(18), dp(14)); ll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The last title covers clip mode and any other unlisted mode.
        String title = mode.equals("cat") ? "تصنيف جديد" : mode.equals("cat_edit") ? "التصنيف" : mode.equals("phr_new") ? "جملة جاهزة" : mode.equals("phr_edit") ? "تعديل الجملة" : "تعديل النص";
        TextView hd = new TextView(this); hd.setText(title); hd.setTextSize(22); hd.setTypeface(kufi); // title = ui-font
        hd.setTextColor(ACC); ll.addView(hd);
        if (mode.equals("phr_new")) { // category picker
            TextView lab = new TextView(this); lab.setText("التصنيف");
            lab.setTypeface(amiri); lab.setTextSize(16); lab.setTextColor(DIM);
            lab.setPadding(0, dp(8), 0, 0); ll.addView(lab);
            catSpin = new Spinner(this); JSONArray arr = loadPhrases(sp);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) names.add(arr.optJSONObject(i).optString("n"));
            ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names);
            // The requested category is clamped into range; with an empty list Math.min gives -1
            // and Math.max lifts it to 0.
            catSpin.setAdapter(ad); catSpin.setSelection(Math.max(0, Math.min(names.size() - 1, getIntent().getIntExtra("cat", 0))));
            ll.addView(catSpin);
        }
        et = new EditText(this); et.setText(text); et.setTextColor(Color.WHITE); et.setTypeface(amiri); et.setTextSize(18);
        et.setHint(mode.startsWith("cat") ? "اسم التصنيف" : "اكتب هنا"); et.setHintTextColor(Color.GRAY);
        et.setBackground(box(Color.rgb(36, 58, 60))); et.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (!mode.startsWith("cat")) { // taller multiline field for text entries
            et.setMinLines(5); et.setMaxLines(10); et.setVerticalScrollBarEnabled(true);
            et.setTextSize(19); et.setGravity(Gravity.TOP | Gravity.START);
        }
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); ep.setMargins(0, dp(10), 0, dp(10));
        ll.addView(et, ep);
        LinearLayout bottom = new LinearLayout(this);
        bottom.addView(btn("حفظ", ACC, BG, this::save), new LinearLayout.LayoutParams(0, dp(46), 1));
        bottom.addView(btn("إلغاء", Color.rgb(50, 80, 82), Color.WHITE, this::finish), new LinearLayout.LayoutParams(0, dp(46), 1));
        ll.addView(bottom);
        // Pin and send-to-phrases actions are offered only for an existing clip: clip mode, a src
        // extra present and non-empty text.
        boolean pinnable = mode.equals("clip") && getIntent().getStringExtra("src") != null && !text.isEmpty();
        if (pinnable || mode.equals("phr_edit") || mode.equals("cat_edit")) {
            LinearLayout row2 = new LinearLayout(this); row2.setPadding(0, dp(8), 0, 0);
            if (pinnable) {
                // src "pin" means the text came from the pinned list, so the button unpins
                // instead.
                boolean unpin = "pin".equals(getIntent().getStringExtra("src"));
                row2.addView(btn(unpin ? "إلغاء التثبيت" : "تثبيت", Color.rgb(15, 118, 110), Color.WHITE, () -> pin(unpin)), new LinearLayout.LayoutParams(0, dp(44), 1));
                row2.addView(btn("للجمل", Color.rgb(15, 118, 110), Color.WHITE, () -> { // save as phrase: carry text to a new item in the last-used category
                    // Carries the current field text, not the original, into a phr_new editor
                    // preselected on the category last chosen in the picker.
                    startActivity(new Intent(this, EditActivity.class).putExtra("mode", "phr_new")
                        .putExtra("cat", sp.getInt("phrCat", 0)).putExtra("text", et.getText().toString()));
                    finish();
                }), new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            // Delete appears for existing clips and for phrase or category editing, never for new
            // entries.
            row2.addView(btn("حذف", Color.rgb(176, 52, 52), Color.WHITE, this::del), new LinearLayout.LayoutParams(0, dp(44), 1));
            ll.addView(row2);
        }
        setContentView(ll);
        et.requestFocus();
        // Requests the keyboard with the window so typing can start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    Button btn(String t, int bg, int fg, Runnable r) { // rounded button in the ui-font
        Button b = new Button(this); b.setText(t); b.setTypeface(kufi); b.setTextSize(16); b.setTextColor(fg); b.setAllCaps(false);
        b.setBackground(box(bg)); b.setOnClickListener(v -> r.run()); return b;
    }
    static List<String> loadList(SharedPreferences sp, String k) {
        List<String> out = new ArrayList<>();
        // A missing key parses as an empty array; on a parse error the entries read so far are
        // returned.
        try { JSONArray a = new JSONArray(sp.getString(k, "[]")); for (int i = 0; i < a.length(); i++) out.add(a.getString(i)); } catch (Throwable t) {}
        return out;
    }
    void pin(boolean unpin) { // unpin moves the text to the clips head, pin moves it to the pins head
        List<String> pins = loadList(sp, "pins"), clips = loadList(sp, "clips");
        // Uses the original text from the extras, so unsaved edits in the field do not affect
        // pinning.
        String txt = getIntent().getStringExtra("text");
        // Removing from both lists before inserting at the head keeps the text in exactly one
        // list; pinning is refused once 12 pins exist.
        if (unpin) { pins.remove(txt); clips.remove(txt); clips.add(0, txt); }
        else if (pins.size() >= 12) { Toast.makeText(this, "وصلت للحد الأقصى (12)", Toast.LENGTH_SHORT).show(); return; }
        else { clips.remove(txt); pins.remove(txt); pins.add(0, txt); }
        // Both lists are written in one apply so they change together.
        sp.edit().putString("pins", new JSONArray(pins).toString()).putString("clips", new JSONArray(clips).toString()).apply();
        finish();
    }
    void del() {
        // Any failure, such as a cat or idx outside the array, shows a toast and keeps the editor
        // open without finishing.
        try {
            // The clip is removed by value from both lists whatever its src; List.remove drops
            // only the first equal entry.
            if (mode.equals("clip")) {
                String txt = getIntent().getStringExtra("text");
                List<String> pins = loadList(sp, "pins"); pins.remove(txt);
                List<String> clips = loadList(sp, "clips"); clips.remove(txt);
                sp.edit().putString("pins", new JSONArray(pins).toString()).putString("clips", new JSONArray(clips).toString()).apply();
            } else {
                JSONArray arr = loadPhrases(sp);int c = getIntent().getIntExtra("cat", 0);
                if (mode.equals("cat_edit")) {
                    if (arr.getJSONObject(c).getJSONArray("i").length() > 0 && !armed) { // non-empty category: second tap confirms
                        armed = true; Toast.makeText(this, "التصنيف فيه جمل. اضغط حذف تاني للتأكيد", Toast.LENGTH_SHORT).show(); return;
                    }
                    // Rebuilds the array without index c, shifting later categories down; e.g.
                    // deleting 1 from [A,B,C] leaves [A,C].
                    JSONArray a2 = new JSONArray(); for (int i = 0; i < arr.length(); i++) if (i != c) a2.put(arr.get(i));
                    sp.edit().putInt("phrCat", 0).apply(); arr = a2; // category removed: reset the selected category
                } else {
                    int idx = getIntent().getIntExtra("idx", 0);
                    JSONArray items = arr.getJSONObject(c).getJSONArray("i"), a2 = new JSONArray();
                    // Item idx is dropped the same way, keeping the rest in order.
                    for (int i = 0; i < items.length(); i++) if (i != idx) a2.put(items.get(i));
                    arr.getJSONObject(c).put("i", a2);
                }
                sp.edit().putString("phr", arr.toString()).apply();
            }
        } catch (Throwable t) { Toast.makeText(this, "مقدرتش أحذف", Toast.LENGTH_SHORT).show(); return; }
        finish();
    }
    void save() {
        String v = et.getText().toString().trim();
        if (v.isEmpty()) { Toast.makeText(this, "اكتب حاجة الأول", Toast.LENGTH_SHORT).show(); return; }
        try {
            if (mode.equals("clip")) {
                String src = getIntent().getStringExtra("src"), oldText = getIntent().getStringExtra("text");
                String key = "pin".equals(src) ? "pins" : "clips";
                // The list is pins only when src is "pin"; otherwise edits go to clips.
                List<String> list = loadList(sp, key); int i = list.indexOf(oldText); // original not found: add as new
                if (i >= 0) list.set(i, v); else list.add(0, v);
                sp.edit().putString(key, new JSONArray(list).toString()).apply();
            } else {
                JSONArray arr = loadPhrases(sp);
                // Renames category cat in place, keeping its items.
                if (mode.equals("cat_edit")) arr.getJSONObject(getIntent().getIntExtra("cat", 0)).put("n", v);
                else if (mode.equals("cat")) {
                    // A new name equal to an existing one is refused with a toast and nothing is
                    // written.
                    for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).optString("n").equals(v)) { Toast.makeText(this, "التصنيف موجود", Toast.LENGTH_SHORT).show(); return; }
                    arr.put(new JSONObject().put("n", v).put("i", new JSONArray()));
                } else if (mode.equals("phr_new")) {
                    int c = catSpin.getSelectedItemPosition(); // picker, not extras
                    arr.getJSONObject(c).getJSONArray("i").put(v);
                    sp.edit().putInt("phrCat", c).apply(); // picker choice sticks as the default category
                } else {
                    int c = getIntent().getIntExtra("cat", 0), idx = getIntent().getIntExtra("idx", 0);
                    // JSONArray.put with an index overwrites the item at idx in place.
                    arr.getJSONObject(c).getJSONArray("i").put(idx, v);
                }
                // Every phrase mode ends by writing the whole category array back under "phr".
                sp.edit().putString("phr", arr.toString()).apply();
            }
        } catch (Throwable t) { Toast.makeText(this, "مقدرتش أحفظ", Toast.LENGTH_SHORT).show(); return; }
        // Reached only when nothing threw and no early return fired.
        Toast.makeText(this, "تم الحفظ", Toast.LENGTH_SHORT).show();
        finish();
    }
}
