/*
 * Provides a horizontal RecyclerView list that, once scrolling comes to rest, smoothly scrolls so
 * that one item snaps into place. onScrollStateChanged calls alignElements when the list goes
 * idle. alignElements picks a target item according to the alignment field and hands it to
 * scrollToAlign. scrollToAlign calls smoothScrollToPosition, which SmoothScrollLayoutManager
 * answers with a slow scroller that puts the target at the start edge. Subclasses can change
 * alignment and can override onScrollToPositionFinished to react to the chosen position.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

class SGalleryHorizontalSubView extends SAdvancedListSubViewBase {

    /**
     * Left alignment is the default; subclasses may reassign it, and alignElements reads it again
     * on every pass.
     */
    protected Alignment alignment = Alignment.ALIGN_LEFT;

    public SGalleryHorizontalSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        super.onScrollStateChanged(newState);
        // Aligning only on idle avoids fighting an active drag or fling; the snap's own smooth
        // scroll also ends in idle and so triggers another alignment pass.
        if (RecyclerView.SCROLL_STATE_IDLE == newState) {
            alignElements();
        }
    }

    /**
     * Layout manager whose smooth scroll moves the target's left edge to the left padding edge, at
     * a fixed slow speed.
     */
    protected class SmoothScrollLayoutManager extends LinearLayoutManager {

        public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {

            LinearSmoothScroller smoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {

                        @Override
                        protected int getHorizontalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            return SmoothScrollLayoutManager
                                    .this.computeScrollVectorForPosition(targetPosition);
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // Milliseconds per pixel: at 160 dpi this is 3.125, so a 320-pixel
                            // scroll lasts about one second; denser screens get a smaller value
                            // per pixel.
                            return 500f / displayMetrics.densityDpi;
                        }
                    };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Walks the visible children from the last back to the first, snaps to the first one that
     * matches, then stops.
     */
    protected void alignElements() {
        // Without an adapter there is no item count to check against, so nothing is aligned.
        if (getAdapter() == null) {
            return;
        }
        int count = getAdapter().getItemCount();
        float x = this.getX();
        float width = this.getWidth();
        // Midpoint of this view, used only in center mode.
        float centerX = x + width / 2;

        for (int i = getVisibleItemCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            // Children whose layout position is NO_POSITION are skipped.
            if (view == null || !isVisibleItem(view)) {
                continue;
            }

            float left = view.getLeft();
            float right = view.getRight();
            int position = getChildAdapterPosition(view);
            if (Alignment.ALIGN_CENTER.equals(alignment)) {

                // Center mode picks the child whose span covers the midpoint, e.g. a child from
                // 400 to 700 when the midpoint is 540.
                if (left <= centerX && right >= centerX) {
                    scrollToAlign(position);
                    break;
                }
            } else if (Alignment.ALIGN_LEFT.equals(alignment)) {
                // If the last item's right edge fits within the width, the list is at its end, so
                // it aligns to that item instead of pulling a partly shown one to the left.
                if (position == count -1 && right <= width) {
                    scrollToAlign(position);
                    break;
                } else if (left <= 0 && right > 0) {
                    if (Math.abs(right) > Math.abs(left)) {//the bigger part of view is visible - align by current element
                        scrollToAlign(position);
                    } else {//the smaller part is visible - align by next one
                        scrollToAlign(position + 1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Hook for subclasses; empty here.
     */
    protected void onScrollToPositionFinished(int position) {

    }

    public boolean isVisibleItem(View view) {
        //if previous item not attached - scrollable positions could be -1
        return ((LayoutParams) view.getLayoutParams()).getViewLayoutPosition() != RecyclerView.NO_POSITION;
    }

    /**
     * The hook runs right after the smooth scroll is started, not when it ends.
     */
    private void scrollToAlign(final int position) {
        smoothScrollToPosition(position);
        onScrollToPositionFinished(position);
    }

    protected enum Alignment {
        ALIGN_CENTER,
        ALIGN_LEFT
    }

    @Override
    public boolean canExpand() {
        // Horizontal galleries report that they cannot expand, unlike the vertical list sub view.
        return false;
    }
}
