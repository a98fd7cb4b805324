package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solrafen.norranex.ui.NorranexContext;

/**
 * Frame whose own width and height come from the configured cell size, scaled by the current
 * resources scale, rather than from the parent's layout params.
 */
public class ItemCellView extends FrameLayout {
    private int cellViewWidth;
    private int cellViewHeight;

    public ItemCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Assumes the view's context is a NorranexContext; any other context fails here with a
        // ClassCastException.
        double currentScale = ((NorranexContext) getContext()).getNorranexResources().getScale();
        // A width of 0 or less means match the parent; e.g. 150 at scale 2.0 becomes an exact 300.
        int width = cellViewWidth > 0 ? (int) (cellViewWidth * currentScale) : LayoutParams.MATCH_PARENT;
        // Height falls back to 80 units, so an unset height at scale 1.5 becomes an exact 120.
        int height = cellViewHeight > 0 ? (int) (cellViewHeight * currentScale) : (int) (80 * currentScale);

        int childHeightSpec = getChildMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec), height);

        int childWidthSpec = getChildMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec), width);


        // The parent's specs are replaced by the derived ones, so the configured size wins over
        // whatever the parent offered.
        super.onMeasure(childWidthSpec, childHeightSpec);
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    /**
     * Same resolution rules as ViewGroup.getChildMeasureSpec, but with no padding subtracted from
     * the parent size.
     */
    public static int getChildMeasureSpec(int parentSize, int parentMode, int childDimension) {
        int resultSize = parentSize;
        int resultMode = parentMode;

        if (childDimension >= 0) {
            // Child wants a specific size... so be it
            resultSize = childDimension;
            resultMode = MeasureSpec.EXACTLY;
        } else if (childDimension == LayoutParams.WRAP_CONTENT) {
            // Child wants to determine its own size. It can't be
            // bigger than us if our size is known.
            if (parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY) {
                resultMode = MeasureSpec.AT_MOST;
            } else {
                resultMode = MeasureSpec.UNSPECIFIED;
            }
        } else if (childDimension != LayoutParams.MATCH_PARENT) {
            // Unknown dimension: let the child decide
            resultSize = 0;
            resultMode = MeasureSpec.UNSPECIFIED;
        }
        // MATCH_PARENT keeps the parent's size and mode
        return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
    }

}
