/*
 * Lays out at most two children stacked vertically: a main view with the form_view id and one
 * additional view. By default the additional view sits above the main view and pushes it down;
 * with position 1 it is pinned to the bottom and the main view starts at the top padding.
 * onMeasure sums both children's heights with margins plus vertical padding. onLayout places each
 * child at the left padding, offset by its margins, at its measured size.
 */
package com.solrafen.norranex.ui.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norranex.work_order_invoice.R;

public class FormViewLayout extends ViewGroup {

    /**
     * 1 pins the additional view to the bottom; 0, the default, or any other value puts it at the
     * top.
     */
    private int positionType = 0;

    private View mainView = null;
    private View additionalView = null;

    public FormViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdditionalViewPosition(int position) {
        this.positionType = position;
    }

    /**
     * The first child with the form_view id becomes the main view. The first other child, or a
     * second form_view child, becomes the additional view, and any further child throws.
     */
    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (mainView == null && R.id.form_view == child.getId()) {
            mainView = child;
        } else if (additionalView == null) {
            additionalView = child;
        } else {
            throw new IllegalArgumentException("Child view must be FormView or View");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (additionalView != null) {
            int additionalViewHeight = additionalView.getMeasuredHeight();
            int additionalViewTop;
            // The pinned top is the layout height minus the bottom padding minus the view's
            // height, and the main view keeps its top. Example: height 800, bottom padding 16 and
            // view height 100 give 684, before the top margin is added.
            if (1 == positionType /*bottom*/) {
                int parentHeight = b - t;
                additionalViewTop = parentHeight - getPaddingBottom() - additionalViewHeight;
            } else {
                additionalViewTop = top;
                top += getMeasuredHeightWithMargins(additionalView);
            }
            layoutView(additionalView, left, additionalViewTop, additionalView.getMeasuredWidth(), additionalViewHeight);
        }
        if (mainView != null) {
            layoutView(mainView, left, top, mainView.getMeasuredWidth(), mainView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        int childWidthSpace = widthMeasureSpec;
        int childSpaceHeight = heightMeasureSpec;

        int verticalPadding = getPaddingBottom() + getPaddingTop();
        if (additionalView != null) {
            measureChildWithMargins(additionalView, childWidthSpace, 0, childSpaceHeight, 0);
            height += getMeasuredHeightWithMargins(additionalView);
        }

        if (mainView != null) {
            measureChildWithMargins(mainView, childWidthSpace, 0, childSpaceHeight, height);
            height += getMeasuredHeightWithMargins(mainView);
        }

        setMeasuredDimension(width, height + verticalPadding);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Children without explicit params fill the width and wrap their height. Margin params are
     * required because measuring and layout cast to them.
     */
    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private int getMeasuredHeightWithMargins(View view) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    /**
     * Moves the given origin by the child's left and top margins; width and height come from the
     * child's measured size.
     */
    private void layoutView(View view, int left, int top, int width, int height) {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();
        left += marginLayoutParams.leftMargin;
        top += marginLayoutParams.topMargin;
        view.layout(left, top, left + width, top + height);
    }
}
