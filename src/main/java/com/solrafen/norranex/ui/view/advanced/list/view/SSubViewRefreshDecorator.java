/*
 * Wraps a list sub view in a SwipeLayout and forwards the sub view interface to it. Until
 * setSubView is called, each forwarded call is either ignored or answers with a default of null,
 * false or 0. Callers can therefore use the decorator before the wrapped view is attached.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class SSubViewRefreshDecorator extends SwipeLayout implements IAdvancedListSubView {

    private SAdvancedListSubViewBase subView;

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSubView(SAdvancedListSubViewBase subView, FrameLayout.LayoutParams params) {
        this.subView = subView;
        // Adding at index 1 needs at least one child already in the layout, otherwise ViewGroup
        // throws; the sub view is placed after that existing child.
        this.addView(subView, 1, params);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        if (subView != null) {
            subView.setScrollChangedListener(scrollChangedListener);
        }
    }

    @Override
    public boolean canExpand() {
        return subView != null && subView.canExpand();
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return subView != null ? subView.getCellViewAdapter() : null;
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter adapter) {
        if (subView != null) {
            subView.setCellViewAdapter(adapter);
        }
    }

    @Override
    public void scrollToPosition(int position, int offset) {
        if (subView != null)
            subView.scrollToPosition(position, offset);
    }

    public int getFirstVisibleItemOffset() {
        // With no sub view, the offset, first position, visible count and last position all read
        // as 0, the same as for an empty list.
        return subView != null ? subView.getFirstVisibleItemOffset() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return subView != null ? subView.getFirstVisiblePosition() : 0;
    }

    public int getVisibleItemCount(){
        return subView != null ? subView.getVisibleItemCount() : 0;
    }

    public int getLastVisiblePosition() {
        return subView != null ? subView.getLastVisiblePosition() : 0;
    }

    @Override
    public void setEmptyView(View view) {
        if (subView != null) {
            subView.setEmptyView(view);
        }
    }

    public View getView() {
        return subView != null ? subView.getView() : null;
    }

    @Override
    public void init() {
        if (subView != null) {
            subView.init();
        }
    }

}
