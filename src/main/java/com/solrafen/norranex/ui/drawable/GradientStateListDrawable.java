/*
 * Draws one top-to-bottom GradientDrawable with a stroked border and recolors only that border as
 * the view state changes. A disabled state takes the disable color and a state carrying the app's
 * state_required attribute takes the required color. Otherwise the border color given at
 * construction is used, with 0 meaning unset for the first two. The setters return this for
 * chaining and are meant to be called before the drawable is shown. isStateful always returns
 * true, so state changes arrive even though the gradient is the only child.
 */
package com.solrafen.norranex.ui.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.norranex.work_order_invoice.R;

public class GradientStateListDrawable extends StateListDrawable {

    private final GradientDrawable gradientDrawable;
    private final int borderWidth;

    private int disableColor = 0;
    private int requiredColor = 0;
    private int normalColor = 0;

    public GradientStateListDrawable(int[] colors, int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.normalColor = borderColor;
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setStroke(borderWidth, borderColor);
        // WILD_CARD matches every state, so StateListDrawable never swaps children. State changes
        // only alter the stroke.
        addState(StateSet.WILD_CARD, gradientDrawable);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean isDisabled = false;
        boolean isRequired = false;
        for (int state : stateSet) {
            if (state == -android.R.attr.state_enabled) {
                isDisabled = true;
            }
            if (state == R.attr.state_required) {
                isRequired = true;
            }
        }

        // If the state is both disabled and required, with both colors set, the border takes the
        // disable color. If it is required alone but requiredColor is 0, it falls back to
        // normalColor.
        if (isDisabled && disableColor != 0) {
            setBorderColor(disableColor);
        } else if (isRequired && requiredColor != 0) {
            setBorderColor(requiredColor);
        } else {
            setBorderColor(normalColor);
        }

        return super.onStateChange(stateSet);
    }

    private void setBorderColor(int color) {
        if (gradientDrawable == null) {
            return;
        }
        // Reuses the width from construction, so only the border color changes.
        gradientDrawable.setStroke(borderWidth, color);
    }

    public GradientStateListDrawable setCornerRadius(float radius) {
        // The radius goes on the single child, so it applies in every state.
        gradientDrawable.setCornerRadius(radius);
        return this;
    }

    public GradientStateListDrawable setBorderDisableColor(int disableColor) {
        this.disableColor = disableColor;
        return this;
    }

    public GradientStateListDrawable setBorderRequiredColor(int requiredColor) {
        this.requiredColor = requiredColor;
        return this;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
