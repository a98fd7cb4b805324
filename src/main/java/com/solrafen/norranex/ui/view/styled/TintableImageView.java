/*
 * ImageView that recolours its drawable from a ColorStateList whenever a new list is set or its
 * drawable state changes.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose image takes the colour of a ColorStateList for its current state, e.g. one
 * colour when its tab is selected and another when not.
 */
public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintColor;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColor(ColorStateList tintColor) {
        this.tintColor = tintColor;
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        // With no list set nothing is applied, so any earlier colour filter stays in place.
        if (tintColor != null) {
            // The colour for the current state, or the list's default when no entry matches, is
            // applied with SRC_IN, which keeps the drawable's alpha and replaces its colour, so
            // the icon keeps its shape.
            setColorFilter(tintColor.getColorForState(getDrawableState(), tintColor.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }
}
