/*
 * isEmpty returns true for null or zero-length text; text made only of spaces is not empty.
 */
package com.solrafen.norranex.payments.util;

/**
 * Text checks that do not need the Android framework.
 */
public class TextUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
