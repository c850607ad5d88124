/*
 * Runs SettingsActivity against a local HttpServer that answers version.json with a chosen status
 * and body, found through the ghazal.update.url system property. After opening, each test polls
 * until the activity's checking flag clears and then looks for the status labels by their text.
 * The property is restored after each test. The status-card test instead sets the list of enabled
 * input methods and the default-input-method setting before opening the screen.
 */
package com.nortavel.ghazal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup screen as it opens, its update check served by a manifest on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    String url = System.getProperty("ghazal.update.url");
    HttpServer server;
    SettingsActivity a;

    /** Serves one manifest reply on 127.0.0.1 and points the check at it. */
    void serve(int code, String body) throws Exception {
        // Stops the previous server so a second call can change the reply. Port 0 lets the system
        // pick a free port, and the URL is built from the port actually bound.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The response length is set to the body's byte count, which is needed because Arabic text
        // takes more bytes than characters in UTF-8.
        server.createContext("/version.json", x -> { byte[] b = body.getBytes(UTF_8); x.sendResponseHeaders(code, b.length); x.getResponseBody().write(b); x.close(); });
        server.start();
        System.setProperty("ghazal.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }

    /**
     * Puts back the property value read when the test object was created, so other tests see the
     * original address.
     */
    @After public void stop() { if (server != null) server.stop(0); System.setProperty("ghazal.update.url", url); }

    void waitForCheck() throws Exception {
        // Waits at most 400 rounds of 25 ms, which is 10 seconds, idling the main looper each time
        // so results posted to the UI thread run before checking is read again.
        for (int i = 0; i < 400 && a.checking; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
    }
    void open() throws Exception { a = Robolectric.setupActivity(SettingsActivity.class); waitForCheck(); }
    View find(String text) { return ImeTest.find(a.getWindow().getDecorView(), text); }
    /**
     * The version name is "1." followed by the code, so manifest(2) advertises version 1.2.
     */
    String manifest(int code) { return "{\"versionCode\":" + code + ",\"versionName\":\"1." + code + "\",\"url\":\"https://dl.example/g.apk\",\"notes\":\"زخارف جديدة\"}"; }

    @Test public void newerVersionOffersTheDownload() throws Exception {
        serve(200, manifest(2)); open();
        // A newer code shows its version name, a notice and the notes, and the download button
        // opens the URL with ACTION_VIEW.
        assertNotNull(find("آخر نسخة متاحة: 1.2"));
        assertNotNull(find("⬆ فيه نسخة أحدث جاهزة للتحميل"));
        assertNotNull(find("زخارف جديدة"));
        find("⬇ حمّل آخر نسخة").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://dl.example/g.apk", i.getAction() + " " + i.getDataString());
    }

    @Test public void sameVersionSaysSoAndKeepsThePublishedBuild() throws Exception {
        // The same version code shows the up-to-date label and hides the notes, while the
        // published build can still be downloaded.
        serve(200, manifest(1)); open();
        assertNotNull(find("✓ أنت على آخر نسخة"));
        assertNull(find("زخارف جديدة"));
        find("تحميل النسخة المنشورة").performClick();
        assertEquals("https://dl.example/g.apk", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void failedChecksSaySo() throws Exception {
        // A 500 status, a manifest whose download address is plain http, and an unreachable server
        // all end in the same failure label.
        serve(500, manifest(2)); open();
        assertNotNull(find("مقدرتش أفحص (تأكد من النت)"));
        serve(200, manifest(2).replace("https:", "http:"));
        find("افحص التحديثات").performClick(); waitForCheck();
        assertNotNull(find("مقدرتش أفحص (تأكد من النت)"));
        server.stop(0); server = null;
        find("افحص التحديثات").performClick(); waitForCheck();
        assertNotNull(find("مقدرتش أفحص (تأكد من النت)"));
    }

    @Test public void statusCardsFollowTheSystemAndOpenItsScreens() throws Exception {
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
            List.of(new InputMethodInfo(app.getPackageName(), Ime.class.getName(), "عيون الغزال", null)));
        // The default-input-method value uses the package's short form with /.Ime, and it matches
        // this keyboard only while the package name matches.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/.Ime");
        open();
        assertEquals("✓ مفعّل ✓ هو المستخدم دلوقتي", a.pkgStatus.getText() + " " + a.defStatus.getText());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "x/.Ime");
        a.refreshStatus();
        assertEquals("مش هو المستخدم دلوقتي", a.defStatus.getText().toString());
        find("فتح الإعدادات").performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // This tap makes no assertion, so the test only requires that it complete without
        // throwing.
        find("اختيار الكيبورد").performClick();
    }
}
