/*
 * Drives the app under Robolectric on a 400x860dp xhdpi screen: it finds the launcher activity and
 * the input method service through the package manager, starts each, prints their visible text and
 * renders each to a PNG. run() first builds the activity and idles until its update card answers,
 * then binds the service to the screen's first EditText, so the activity must be set up before the
 * keyboard. texts, field and rows walk view trees depth-first in child order, and png measures a
 * view at the display width and draws it.
 */
package com.nortavel.ghazal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: Robolectric stands in for Android and does the host's part. It opens the
 * launcher activity that the manifest declares, binds the declared input method to that screen's
 * try-it field, prints both and saves target/screen.png and target/keyboard.png. Not a test:
 * surefire leaves it out unless asked, with `mvn -q test -Dtest=Start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
    @Test @SuppressWarnings("unchecked") public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first matching activity; with none declared the empty list throws.
        String screen = pm.queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible, so its views
        // exist.
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(screen), main).setup().get();
        View root = a.getWindow().getDecorView();
        // The update check runs in the background; its card shows ⏳ until it answers.
        for (int i = 0; i < 300 && String.join(" ", texts(root, new ArrayList<>())).contains("⏳"); i++) {
            // The sleep lets the background check progress and idle() runs what it posted to the
            // main thread; 300 rounds of 25 ms cap the wait near 7.5 seconds.
            Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + screen);
        for (String t : texts(root, new ArrayList<>())) System.out.println(t);
        // The content frame's first child is the activity's own layout, without the window decor.
        png(((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0), "screen");

        String ime = pm.queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
        InputMethodService s = Robolectric.buildService((Class<InputMethodService>) Class.forName(ime)).create().get();
        View kb = s.onCreateInputView();
        // Requires an EditText on the screen; the first one in depth-first order is used.
        EditText field = field(root);
        EditorInfo ei = new EditorInfo();
        ((InputMethod) s.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(ei), ei);
        s.onStartInputView(ei, false);
        System.out.println("== " + ime + ", bound to the try-it field");
        rows(kb);
        png(kb, "keyboard");
    }

    static List<String> texts(View v, List<String> out) {
        // Empty texts are skipped, and the caller's list is filled and returned.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** One line a row of keys: each horizontal LinearLayout that shows text. */
    static void rows(View v) {
        List<String> t = texts(v, new ArrayList<>());
        // A matching row prints all text below it and stops descending, so a row holding keys "q"
        // and "w" prints "q  w" once.
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL && !t.isEmpty()) System.out.println(String.join("  ", t));
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i));
    }

    static void png(View v, String name) throws Exception {
        int w = v.getResources().getDisplayMetrics().widthPixels;
        // Width is fixed to the display; the unspecified height lets the view choose its own.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, w, v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(w, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, and PNG ignores the quality value.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved target/" + name + ".png");
    }
}
