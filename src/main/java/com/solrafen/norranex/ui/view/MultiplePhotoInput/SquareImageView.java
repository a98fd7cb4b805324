/*
 * Shows one photo cell as an ImageView that is square because it measures both sides from the
 * height spec. It can carry the custom required drawable state and is drawn in greyscale while
 * disabled.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrafen.norranex.ui.view.CustomViewStates;

public class SquareImageView extends ImageView {
    private boolean isRequired = false;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is used for the width too; with a fixed height of 80dp the cell measures
        // 80dp by 80dp.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, for the required state merged below.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (isRequired) {
            mergeDrawableStates(states, CustomViewStates.REQUIRED_STATE_SET);
        }
        return states;
    }

    /**
     * Only stores the flag; onCreateDrawableState reads it the next time the drawable state is
     * built.
     */
    public void setRequired(boolean isRequired) {
        if (this.isRequired == isRequired) {
            return;
        }
        this.isRequired = isRequired;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(enabled == isEnabled()) return;
        setImageEnabled(enabled);
        super.setEnabled(enabled);
    }

    private void setImageEnabled(boolean enabled) {
        if(!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the image grey; re-enabling clears the whole color filter.
            matrix.setSaturation(0);
            this.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            this.clearColorFilter();
        }
    }
}
