/*
 * Rewrites an input's text into a digit mask after each edit. afterTextChanged asks applyMask for
 * the masked form and, when it differs, swaps the whole text. It guards against its own edit
 * triggering it again.
 */
package com.solrafen.norranex.ui.view;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * Keeps the text in the form of a mask: each '#' takes one digit and the other characters of the
 * mask are put in between as the digits reach them, e.g. "123456789" with "###-##-####" shows as
 * "123-45-6789". Digits beyond the mask are dropped.
 */
public class MaskTextWatcher implements TextWatcher {

    private final String mask;
    /**
     * True while this watcher is replacing the text, because s.replace fires afterTextChanged
     * again.
     */
    private boolean isUpdating;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) {
            return;
        }
        String masked = applyMask(s.toString());
        // Replaces the text only when it changed, so plain typing that already fits the mask costs
        // nothing.
        if (!masked.equals(s.toString())) {
            isUpdating = true;
            // The input's digit key listener filters its text; the mask's separators pass by it.
            InputFilter[] filters = s.getFilters();
            s.setFilters(new InputFilter[0]);
            s.replace(0, s.length(), masked);
            // Restores the input's own filters, so later typing is filtered again.
            s.setFilters(filters);
            isUpdating = false;
        }
    }

    /**
     * A separator is added only when a digit follows it, so deleting back over it works.
     */
    String applyMask(String text) {
        // Strips every non-digit, so separators typed or pasted by the user are ignored and placed
        // again by the mask.
        String digits = text.replaceAll("\\D", "");
        StringBuilder result = new StringBuilder();
        int digitIndex = 0;
        // Stops at the end of either the mask or the digits, e.g. "1234" with "###-##-####" gives
        // "123-4", and deleting "4" from "123-4" leaves "123", not "123-".
        for (int i = 0; i < mask.length() && digitIndex < digits.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == '#') {
                result.append(digits.charAt(digitIndex++));
            } else {
                result.append(maskChar);
            }
        }
        return result.toString();
    }
}
