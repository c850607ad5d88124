/*
 * Decides whether copied text may enter clip history. sensitiveField reads an editor's inputType
 * and imeOptions bits, and the two mayStore checks combine the resulting flags. Passive capture
 * also needs history switched on, while an explicit copy ignores that switch.
 */
package com.nortavel.ghazal;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/** Clipboard-history capture rules.
 *  Password-classed fields and fields flagged IME_FLAG_NO_PERSONALIZED_LEARNING are treated as sensitive. */
public class ClipPolicy {
    /** True when the field must be treated as a secret for clip capture. */
    public static boolean sensitiveField(int inputType, int imeOptions) {
        // Class and variation are separate bit fields of inputType, so both are masked before
        // comparing; a password variation counts only within its own class, hence the paired
        // checks.
        int v = inputType & InputType.TYPE_MASK_VARIATION;
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        boolean pwClass = (cls == InputType.TYPE_CLASS_TEXT
                && (v == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (cls == InputType.TYPE_CLASS_NUMBER
                    && v == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        boolean noPersonal = (imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
        // Either signal alone is enough; e.g. a plain text field carrying only the no-learning
        // flag still returns true.
        return pwClass || noPersonal;
    }

    /** Passive copy capture: clip history switched on and neither flag set. */
    public static boolean mayStore(boolean clipOn, boolean passwordField, boolean noPersonal) {
        return clipOn && !passwordField && !noPersonal;
    }

    /** Explicit user copy: stored unless either flag is set. */
    public static boolean mayStoreExplicit(boolean passwordField, boolean noPersonal) {
        return !passwordField && !noPersonal;
    }
}
