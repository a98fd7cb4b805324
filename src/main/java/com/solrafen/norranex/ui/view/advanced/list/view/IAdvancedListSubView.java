/*
 * Contract for a scrolling view inside an advanced list: it scrolls to a position with an offset
 * from the top, reports scroll changes, exposes its first visible position, holds a RecyclerView
 * adapter and an empty view, and has an init step.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface IAdvancedListSubView {
    /**
     * distanceFromTop sets how far below the top edge the target position should appear.
     */
    void scrollToPosition(int position, int distanceFromTop);

    void setClickable(boolean clickable);

    interface ScrollChangedListener {
        void scrollChanged(int x, int y, int oldY);
    }

    void setScrollChangedListener(ScrollChangedListener listener);

    boolean canExpand();

    int getFirstVisiblePosition();

    void setCellViewAdapter(RecyclerView.Adapter adapter);

    RecyclerView.Adapter getCellViewAdapter();

    void init();

    void setEmptyView(View emptyView);
}
