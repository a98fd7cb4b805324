/*
 * A View that shows a "required" flag as a custom drawable state, so state-based drawables can
 * style required and enabled fields differently.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FieldView extends View {

    private boolean required = false;

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Rebuilds the drawable state so that onCreateDrawableState picks up the new flag.
        refreshDrawableState();
    }

    /**
     * The required state applies only while the view is enabled.
     */
    protected boolean needRequiredState() {
        return isRequired() && isEnabled();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved for the two custom states that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }

        if (isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }
        return drawableState;
    }
}
