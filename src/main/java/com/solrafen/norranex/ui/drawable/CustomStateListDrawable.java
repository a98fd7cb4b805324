/*
 * Tints a StateListDrawable with a color filter chosen from the current view state, using the
 * PorterDuff mode given at construction, or MULTIPLY by default. Each state has a color, where 0
 * means unset. onStateChange takes the first set color in the order disabled, pressed, activated,
 * selected, normal, or clears the filter when none applies. It then lets StateListDrawable pick
 * its child. isStateful is fixed to true, so views deliver state changes even when no child is
 * state-specific.
 */
package com.solrafen.norranex.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

public class CustomStateListDrawable extends StateListDrawable {

    private int disableColor = 0;
    private int pressColor = 0;
    private int activatedColor = 0;
    private int selectedColor = 0;
    private int normalColor = 0;

    private PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

    public CustomStateListDrawable() {

    }

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this();
        this.mode = mode;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean isDisabled = false;
        boolean isPressed = false;
        boolean isActivated = false;
        boolean isSelected = false;
        for (int state : stateSet) {
            // A disabled state is recognized by the negated enabled attribute.
            if (state == -android.R.attr.state_enabled) {
                isDisabled = true;
            }
            if (state == android.R.attr.state_pressed) {
                isPressed = true;
            }
            if (state == android.R.attr.state_activated) {
                isActivated = true;
            }
            if (state == android.R.attr.state_selected) {
                isSelected = true;
            }
        }

            // The order sets the priority. A state that is both pressed and selected, with
            // pressColor and selectedColor both set, uses pressColor. A pressed state with
            // pressColor 0 falls through to the next color that is set.
            if (isDisabled && disableColor != 0) {
                setColorFilter(disableColor, mode);
            } else if (isPressed && pressColor != 0) {
                setColorFilter(pressColor, mode);
            } else if (isActivated && activatedColor != 0) {
                setColorFilter(activatedColor, mode);
            } else if (isSelected && selectedColor != 0) {
                setColorFilter(selectedColor, mode);
            } else if (normalColor != 0) {
                setColorFilter(normalColor, mode);
            } else {
                clearColorFilter();
            }

        // The filter is chosen first, then the superclass picks the child for the state and
        // reports whether anything changed.
        return super.onStateChange(stateSet);
    }

    public CustomStateListDrawable setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Applies the normal filter immediately, so the color shows before any state change. It
        // uses the mode in effect at the time of the call.
        super.setColorFilter(normalColor, mode);
        return this;
    }

    public CustomStateListDrawable setPressColor(int pressColor) {
        this.pressColor = pressColor;
        return this;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
