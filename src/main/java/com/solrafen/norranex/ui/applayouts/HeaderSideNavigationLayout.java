/*
 * A RelativeLayout that derives its own height from its width at a 16:9 ratio whenever the width
 * is bounded, then measures its children with that height.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HeaderSideNavigationLayout extends RelativeLayout {

    public HeaderSideNavigationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderSideNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The width is kept as a double so width / 16 keeps its fraction. Example: width 1080
        // gives 67.5, times 9 gives 607.5, truncated to 607.
        double width = MeasureSpec.getSize(widthMeasureSpec);
        double height = 0;

        // An UNSPECIFIED width leaves height at 0, so no ratio is applied and the parent's height
        // spec passes through unchanged.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            height = width / 16;
        }

        // keep a 16:9 aspect ratio
        if (height > 0) {
            int calculatedHeight = (int) (height * 9);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            // For AT_MOST, the ratio height is capped at the allowed size; for UNSPECIFIED, it is
            // used directly. An EXACTLY height is kept as given, so a fixed height overrides the
            // ratio.
            switch (heightMode) {
                case View.MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), calculatedHeight), MeasureSpec.EXACTLY);
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY);
                    break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
