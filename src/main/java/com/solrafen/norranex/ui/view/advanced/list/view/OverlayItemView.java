/*
 * A RelativeLayout for list item overlays that adds a custom highlight drawable state and can move
 * its child with id checkbox to either side. setHighlight stores the flag and refreshes the
 * drawable state, which makes onCreateDrawableState merge the highlight state in.
 * setCheckboxPosition looks the checkbox up once, caches it and rewrites its alignment rules.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norranex.work_order_invoice.R;

public class OverlayItemView extends RelativeLayout {
    private static final int[] STATE_HIGHLIGHT = {R.attr.state_highlight};

    private boolean isHighlight = false;
    private View checkbox;

    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to append the highlight state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isHighlight) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHT);
        }
        return drawableState;
    }

    public void setHighlight(boolean highlight) {
        this.isHighlight = highlight;
        refreshDrawableState();
    }

    public void setCheckboxPosition(int checkBoxPosition) {
        if (checkbox == null) {
            checkbox = findViewById(R.id.checkbox);
        }
        if (checkbox == null) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = checkbox.getLayoutParams();
        if (layoutParams != null && layoutParams instanceof LayoutParams) {
            // Position 1 aligns the checkbox to the parent's right and end. Any other value aligns
            // it to the left and start.
            boolean leftRule = checkBoxPosition == 1;
            LayoutParams checkboxLp = (LayoutParams) layoutParams;
            // Both side rules are cleared before one is set. If both stayed set, RelativeLayout
            // would stretch the checkbox between the two edges.
            checkboxLp.addRule(ALIGN_PARENT_RIGHT, 0);
            checkboxLp.addRule(ALIGN_PARENT_LEFT, 0);
            checkboxLp.addRule(!leftRule ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
            // The relative start and end rules are cleared and set only on API levels above 17.
            if (Build.VERSION.SDK_INT > 17) {
                checkboxLp.addRule(ALIGN_PARENT_START, 0);
                checkboxLp.addRule(ALIGN_PARENT_END, 0);
                checkboxLp.addRule(leftRule ? ALIGN_PARENT_END : ALIGN_PARENT_START);
            }
            // Reassigning the params makes the view lay itself out again with the new rules.
            checkbox.setLayoutParams(layoutParams);
        }
    }

}
