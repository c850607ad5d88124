/*
 * Builds a setup screen entirely in code: an RTL scrolling column with a title, an update box, two
 * numbered cards for enabling and then picking this keyboard, a test text field, and two
 * information boxes. onCreate builds the views and starts an update check at once. onResume calls
 * refreshStatus, which rewrites the two card status lines from the input method service and the
 * secure settings. The update box is emptied and rebuilt by showUpd whenever the checking flag or
 * Updater's results change, and doCheck drives that cycle.
 */
package com.nortavel.ghazal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    static final int BG = Color.rgb(18, 32, 34);
    static final int CARD = Color.rgb(30, 52, 54);
    static final int ACC = Color.rgb(212, 175, 55);
    static final int TXT = Color.rgb(240, 235, 220);
    static final int DIM = Color.rgb(160, 180, 178);
    static final int OK = Color.rgb(90, 210, 190);
    Typeface amiri, kufi;
    TextView pkgStatus, defStatus;
    LinearLayout updBox;
    boolean checking;

    /**
     * Clears and rebuilds the whole box on every call, so it can run before, during and after a
     * check without leaving duplicate views behind.
     */
    void showUpd() {
        updBox.removeAllViews();
        updBox.setVisibility(View.VISIBLE);
        boolean has = Updater.has(this), known = Updater.known(this);
        updBox.addView(createText("الإصدار", 20, kufi, ACC));
        updBox.addView(createText("النسخة المثبتة: " + Updater.instName(this), 18, amiri, TXT));
        if (known) updBox.addView(createText("آخر نسخة متاحة: " + Updater.name(this), 18, amiri, TXT));
        // The status text is tested in order: checking, then has, then known, and otherwise a
        // connection hint. The colour follows a different order: ACC when has is true, OK only
        // when known and not checking, and DIM otherwise. For example, with checking true, has
        // false and known true, the box shows the in-progress text in DIM.
        updBox.addView(createText(checking ? "⏳ بيفحص التحديثات..." : (has ? "⬆ فيه نسخة أحدث جاهزة للتحميل" : (known ? "✓ أنت على آخر نسخة" : "مقدرتش أفحص (تأكد من النت)")), 17, kufi, has ? ACC : (known && !checking) ? OK : DIM));
        if (has && Updater.notes(this).length() > 0) updBox.addView(createText(Updater.notes(this), 15, amiri, DIM));
        Button b = new Button(this);
        b.setText(has ? "⬇ حمّل آخر نسخة" : "افحص التحديثات");
        b.setTypeface(kufi); b.setTextSize(16); b.setTextColor(BG); b.setAllCaps(false);
        b.setBackground(rounded(has ? ACC : OK, 12));
        // The has value is captured when the box is built, so the button keeps its action until
        // the next showUpd rebuilds it.
        b.setOnClickListener(v -> { if (has) Updater.open(this); else doCheck(); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); bp.setMargins(0, dp(8), 0, 0);
        updBox.addView(b, bp);
        // A second download button appears only when a result is known and no newer version was
        // reported.
        if (known && !has) {
            Button b2 = new Button(this);
            b2.setText("تحميل النسخة المنشورة"); b2.setTypeface(kufi); b2.setTextSize(14);
            b2.setTextColor(TXT); b2.setAllCaps(false); b2.setBackground(rounded(Color.rgb(50, 78, 80), 12));
            b2.setOnClickListener(v -> Updater.open(this));
            LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)); bp2.setMargins(0, dp(6), 0, 0);
            updBox.addView(b2, bp2);
        }
    }

    /**
     * The flag is set and the box redrawn before the check starts, so the in-progress message
     * shows at once. The callback goes through runOnUiThread before touching views, because it may
     * not arrive on the main thread.
     */
    void doCheck() { checking = true; showUpd(); Updater.check(this, () -> runOnUiThread(() -> { checking = false; showUpd(); }), true); }

    /**
     * Multiplies by screen density and truncates toward zero; at a density of 2.75, dp(48) gives
     * 132 pixels.
     */
    int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density); }
    GradientDrawable rounded(int c, int r) { GradientDrawable g = new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        amiri = Typeface.createFromAsset(getAssets(), "Amiri.ttf");
        kufi = Typeface.createFromAsset(getAssets(), "Tajawal.ttf");

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG); sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(40), dp(20), dp(28));
        sv.addView(root);

        TextView t = createText("عيون الغزال", 38, kufi, ACC); t.setGravity(Gravity.CENTER); root.addView(t);
        TextView sub = createText("كيبورد عربي مزخرف", 17, amiri, DIM); sub.setGravity(Gravity.CENTER); sub.setPadding(0, 0, 0, dp(20)); root.addView(sub);

        // updBox must be assigned before doCheck, because showUpd dereferences it immediately.
        updBox = box(); root.addView(updBox); doCheck();

        // Both status views start empty. refreshStatus fills them in onResume, which follows
        // onCreate, and again whenever the user returns from system settings or the picker.
        pkgStatus = createText("", 15, kufi, OK); defStatus = createText("", 15, kufi, OK);
        root.addView(card("١", "فعّل الكيبورد", "من إعدادات الموبايل، شغّل «عيون الغزال».", pkgStatus, "فتح الإعدادات", () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))));
        root.addView(card("٢", "اختاره للكتابة", "اختار «عيون الغزال» من القائمة.", defStatus, "اختيار الكيبورد", () -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker()));

        LinearLayout pr = box(); pr.addView(createText("٣  جرّب", 20, kufi, ACC));
        EditText et = new EditText(this); et.setHint("اكتب هنا"); et.setHintTextColor(Color.GRAY); et.setTextColor(Color.WHITE);
        et.setTypeface(amiri); et.setTextSize(20); pr.addView(et); root.addView(pr);

        LinearLayout pv = box(); pv.addView(createText("الصلاحيات", 20, kufi, ACC));
        pv.addView(createText("الاهتزاز، والإنترنت لفحص التحديث بس (بيقرأ رقم النسخة ومابيبعتش أي بيانات). مفيش وصول لملفاتك.", 16, amiri, TXT));
        root.addView(pv);

        LinearLayout st = box(); st.addView(createText("الإعدادات", 20, kufi, ACC));
        st.addView(createText("كل الإعدادات جوه الكيبورد نفسه: اضغط زر ⚙ في الصف العلوي.", 16, amiri, TXT));
        root.addView(st);
        setContentView(sv);
    }

    @Override protected void onResume() { super.onResume(); refreshStatus(); }

    /**
     * Both flags start false and are set only on a match, so any missing data leaves the "not yet"
     * texts showing.
     */
    void refreshStatus() {
        boolean enabled = false, defaultOne = false;
        try {
            for (InputMethodInfo info : ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getEnabledInputMethodList()) {
                // Matching is by package name only, so any enabled input method from this package
                // counts as enabled.
                if (info.getPackageName().equals(getPackageName())) enabled = true;
            }
            // The default IME id has the form "package/service"
            String cur = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            // Appending "/" means a different package whose name merely begins with this one, such
            // as this name followed by "2", cannot match.
            if (cur != null && cur.startsWith(getPackageName() + "/")) defaultOne = true;
        } catch (Throwable ignored) {}
        pkgStatus.setText(enabled ? "✓ مفعّل" : "لسه مش مفعّل");
        pkgStatus.setTextColor(enabled ? OK : Color.rgb(240, 150, 130));
        defStatus.setText(defaultOne ? "✓ هو المستخدم دلوقتي" : "مش هو المستخدم دلوقتي");
        defStatus.setTextColor(defaultOne ? OK : Color.rgb(240, 150, 130));
    }

    /**
     * The returned layout already carries its own margins in its layout params, so callers add it
     * with plain addView and those margins are kept.
     */
    LinearLayout box() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(rounded(CARD, 16)); b.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(6), 0, dp(8));
        b.setLayoutParams(p); return b;
    }

    /**
     * The status view passed in becomes a child of this card, so each one can belong to only one
     * card.
     */
    View card(String num, String title, String body, TextView status, String btn, Runnable onClick) {
        LinearLayout b = box();
        b.addView(createText(num + "  " + title, 20, kufi, ACC));
        b.addView(createText(body, 16, amiri, TXT));
        b.addView(status);
        Button button = new Button(this); button.setText(btn); button.setTypeface(kufi); button.setTextSize(16);
        button.setTextColor(BG); button.setAllCaps(false); button.setBackground(rounded(ACC, 12));
        button.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); p.setMargins(0, dp(8), 0, 0);
        b.addView(button, p);
        return b;
    }

    /**
     * setTextSize(float) treats the size as scaled pixels. Padding is added only above and below,
     * so stacked texts get spacing without any side inset.
     */
    TextView createText(String s, float sp, Typeface tf, int color) {
        TextView x = new TextView(this); x.setText(s); x.setTextSize(sp); x.setTypeface(tf); x.setTextColor(color);
        x.setPadding(0, dp(4), 0, dp(4)); return x;
    }
}
