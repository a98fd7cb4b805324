/*
 * Arranges children in rows that wrap to the width. onMeasure measures each visible child, wraps
 * when the next one would overflow, and sums the row heights. onLayout places the children again
 * with the same wrap rule, using the final width. The two passes must skip the same children and
 * wrap the same way, or the positions will not match the measured size.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit the
 * width, like words in a line of text.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the rows inside the padding; children are capped to it unless the width is
        // unbounded.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // With AT_MOST, no child can be measured wider than one row.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                unbounded ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);

        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Height is left unbounded so each child takes its natural height, which sets the
            // height of its row.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            // x > 0 keeps a child that alone is too wide on its own row instead of adding an empty
            // row; an unbounded width never wraps. E.g. maxWidth 100 with widths 60, 50, 30 gives
            // rows [60] and [50, 30].
            if (!unbounded && x > 0 && x + childWidth > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += childWidth;
            // Widest row so far; in the example above it is 80, the width reported before padding.
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Adds the last row, which the loop never closes.
        height += rowHeight;

        int width = widest + getPaddingLeft() + getPaddingRight();
        // resolveSize respects the parent's limits, e.g. an EXACTLY spec keeps the parent's size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge for children in local coordinates, since l..r are in the parent's
        // coordinates.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same rule as onMeasure, with getPaddingLeft() as the start of a row.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
