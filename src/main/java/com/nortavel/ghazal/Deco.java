/*
 * Decorates Arabic text. decorate splits input into runs of Arabic letters, combining marks and
 * tatweel and hands each run to finalizeWord; everything outside a run passes through unchanged.
 * finalizeWord swaps kaf for its swash form, rewrites a final yeh and inserts one tatweel between
 * the last joinable pair. joins, isMark and isLetter are plain set and range tests used by both.
 */
package com.nortavel.ghazal;

import java.util.ArrayList;
import java.util.List;

/** Arabic decoration: per-word tatweel insertion and final-yeh replacement. */
public class Deco {
    public static final String TAT = "\u0640";

    /** Letters that join to the following letter. */
    static final String JOIN = "\u0628\u062a\u062b\u062c\u062d\u062e\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u064a\u0626\u0649\u06aa\u06af\u06b0\u06a9\u067e\u0686\u06a4\u06a8\u06a7\u06cd\u06ce\u06b5\u075c\u0679\u067f\u0681";

    public static boolean joins(char c) { return JOIN.indexOf(c) >= 0; }
    public static boolean isMark(char c) { return c >= 0x064B && c <= 0x065F; }
    public static boolean isLetter(char c) {
        return (c >= 0x0621 && c <= 0x064A) || (c >= 0x0670 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F) || c == 0x08AA;
    }

    /** Decorate a whole text: each run of Arabic letters, marks and tatweel goes through
     *  finalizeWord; every other character is copied unchanged. */
    public static String decorate(String s) {
        StringBuilder out = new StringBuilder();
        StringBuilder cur = new StringBuilder();
        // The loop runs one past the end with a sentinel space so the last run is flushed; the
        // sentinel itself is never appended.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            if (i < s.length() && (isLetter(c) || isMark(c) || c == 0x0640)) cur.append(c);
            else { out.append(finalizeWord(cur.toString())); cur.setLength(0); if (i < s.length()) out.append(c); }
        }
        return out.toString();
    }

    /** Decorate one word: swash kaf, final yeh replacement and one tatweel before the last
     *  joinable letter pair (only when the word has no tatweel yet and 3+ letters). */
    public static String finalizeWord(String w) {
        // An empty run is produced whenever a non-Arabic character arrives with nothing collected,
        // and it is returned at once; one fixed word is also left undecorated.
        if (w.isEmpty() || w.equals("\u0627\u0644\u0644\u0647")) return w;
        String txt = w.replace('\u0643', '\u06aa'); // decorated text uses swash kaf
        List<String> units = new ArrayList<>();
        boolean hasTat = false;
        // Builds units: each tatweel is its own unit and every mark is glued onto the unit before
        // it, so later tests can read a letter from a unit's first char.
        for (int i = 0; i < txt.length(); i++) {
            char ch = txt.charAt(i);
            if (ch == 0x0640) { units.add(TAT); hasTat = true; }
            else if (isMark(ch) && !units.isEmpty()) units.set(units.size() - 1, units.get(units.size() - 1) + ch);
            else units.add(String.valueOf(ch));
        }
        int n = units.size();
        // Trailing tatweel units are skipped so the final-yeh test looks at the last real unit.
        int idx = n - 1;
        while (idx > 0 && units.get(idx).equals(TAT)) idx--;
        String last = units.get(idx);
        if (last.charAt(0) == '\u064a' || last.charAt(0) == '\u0649') units.set(idx, "\u06cd\u0656" + last.substring(1)); // final yeh
        int letters = 0;
        // Counts letter units only, so marks and tatweel do not help a word reach the three-letter
        // minimum.
        for (String s : units) if (!s.equals(TAT) && isLetter(s.charAt(0))) letters++;
        if (!hasTat && letters >= 3) {
            // Scans pairs from the end and inserts before the first right unit whose left
            // neighbour joins forward and which is a letter other than one excluded code point;
            // e.g. for a three-letter word whose last two letters qualify, the tatweel lands
            // before the final letter.
            for (int i = n - 1; i >= 1; i--) {
                String s1 = units.get(i), s0 = units.get(i - 1);
                if (!s0.equals(TAT) && !s1.equals(TAT) && joins(s0.charAt(0)) && s1.charAt(0) != '\u0621' && isLetter(s1.charAt(0))) {
                    units.add(i, TAT); break;
                }
            }
        }
        StringBuilder r = new StringBuilder();
        for (String s : units) r.append(s);
        return r.toString();
    }
}
