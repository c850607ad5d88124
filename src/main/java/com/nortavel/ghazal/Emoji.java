/*
 * Supplies emoji picker data: a default row, plus icons and names for nine categories.
 * loadCategory parses every category line of the emoji.txt asset once into raw, then filters one
 * category into the cache, so later calls return the same array.
 */
package com.nortavel.ghazal;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Emoji picker data: category icons, names and lazily loaded emoji lists. */
public class Emoji {
    public static final String DEFAULT_ROW = "\ud83d\ude02,\u2764\ufe0f,\ud83d\udc4d,\ud83d\ude4f,\ud83d\ude0d,\ud83d\ude2d,\ud83e\udd32,\u2728,\ud83d\udd25,\ud83d\ude0a";
    public static final String[] ICON = {"\ud83d\ude00","\ud83d\udc4b","\ud83d\udc31","\ud83c\udf54","\ud83d\ude97","\u26bd","\ud83d\udca1","\ud83d\udd23","\ud83c\udff3\ufe0f"};
    public static final String[] NAME = {"وجوه","ناس","حيوان وطبيعة","أكل وشرب","سفر وأماكن","نشاط","أشياء","رموز","أعلام"};
    static String[][] raw; // category rows, parsed lazily
    /**
     * One slot per category, filled on first request; the synchronized loader keeps concurrent
     * callers from parsing twice.
     */
    static String[][] cache = new String[9][];

    /** Read all category rows from the emoji.txt asset on first use, then cache the
     *  non-empty entries of the requested category. */
    static synchronized String[] loadCategory(Context ctx, int ci) {
        if (cache[ci] != null) return cache[ci];
        // On any read failure every category becomes an empty row, so callers get empty arrays
        // instead of an exception.
        try {
            if (raw == null) {
                raw = new String[9][];
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    ctx.getAssets().open("emoji.txt"), "UTF-8"));
                String line; int i = 0;
                // Only the part after the first '|' is kept, or the whole line when it has none
                // since indexOf then gives -1, and is split on single spaces; lines past the ninth
                // are ignored.
                while ((line = in.readLine()) != null && i < 9) { raw[i++] = line.substring(line.indexOf('|') + 1).split(" "); }
                in.close();
            }
        } catch (Throwable t) { raw = new String[9][0]; }
        List<String> out = new ArrayList<>();
        // Empty strings from doubled spaces are dropped.
        for (String em : raw[ci])
            if (!em.isEmpty()) out.add(em);
        cache[ci] = out.toArray(new String[0]);
        return cache[ci];
    }
}
