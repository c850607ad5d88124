package com.nortavel.ghazal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Fetches a small version manifest in the background, at most every 6 hours
 *  unless forced, and caches the advertised version code, name, download URL
 *  and notes in preferences so the UI can offer a newer build. */
public class Updater {
    /** The manifest's address; the system property ghazal.update.url points the check elsewhere. */
    static final String URL = "https://app-manifest.example/version.json";
    /**
     * 6 h × 3,600,000 ms = 21,600,000 ms.
     */
    private static final long TTL = 21_600_000L; // 6 h

    static int installed(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    /** Installed versionName, or "?" if it cannot be read. */
    static String instName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    static String name(Context c) { return c.getSharedPreferences("g", Context.MODE_PRIVATE).getString("upd_name", ""); }
    static String notes(Context c) { return c.getSharedPreferences("g", Context.MODE_PRIVATE).getString("upd_notes", ""); }

    /** True once a successful check has stored a download URL. */
    static boolean known(Context c) {
        return c.getSharedPreferences("g", Context.MODE_PRIVATE).getString("upd_url", "").startsWith("http");
    }

    static boolean has(Context c) {
        SharedPreferences p = c.getSharedPreferences("g", Context.MODE_PRIVATE);
        // installed() returns 0 when the package info can't be read, so any positive stored code
        // then counts as newer.
        return p.getInt("upd_code", 0) > installed(c) && p.getString("upd_url", "").startsWith("http");
    }

    static void open(Context c) {
        try {
            String u = c.getSharedPreferences("g", Context.MODE_PRIVATE).getString("upd_url", "");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            // Needed when c is not an Activity, e.g. the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable ignored) { /* no browser — nothing to open */ }
    }

    static void check(Context c, Runnable onDone) {
        check(c, onDone, false);
    }

    /** @param force skip the 6 h cooldown */
    static void check(Context c, Runnable onDone, boolean force) {
        // The thread captures only p and onDone, never the caller's context.
        SharedPreferences p = c.getApplicationContext().getSharedPreferences("g", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Rate-limit: the attempt time is recorded before the fetch, so failures also wait out the cooldown.
        if (!force && now - p.getLong("upd_last", 0) < TTL) return;
        p.edit().putLong("upd_last", now).apply();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("ghazal.update.url", URL)).openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                conn.setUseCaches(false);
                // A non-200 reply leaves the cached values untouched.
                if (conn.getResponseCode() != 200) { if (onDone != null) onDone.run(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    char[] buf = new char[1024]; int n; int total = 0;
                    // The cap is checked only after a read, so up to 1023 chars past 4096 can be kept.
                    // A manifest cut short fails to parse, and the catch below still runs onDone.
                    while ((n = r.read(buf)) > 0 && total < 4096) { sb.append(buf, 0, n); total += n; }
                }
                JSONObject o = new JSONObject(sb.toString());
                String u = o.optString("url", "");
                if (!u.startsWith("https://")) { if (onDone != null) onDone.run(); return; } // only https download URLs are stored
                p.edit()
                    .putInt("upd_code", o.optInt("versionCode", 0))
                    .putString("upd_name", o.optString("versionName", ""))
                    .putString("upd_url", u)
                    .putString("upd_notes", o.optString("notes", ""))
                    .putLong("upd_ok", System.currentTimeMillis())
                    .apply();
                // onDone runs on this background thread, not the UI thread.
                if (onDone != null) onDone.run();
            } catch (Throwable t) { if (onDone != null) try { onDone.run(); } catch (Throwable ignored) {} }
        }).start();
    }
}
