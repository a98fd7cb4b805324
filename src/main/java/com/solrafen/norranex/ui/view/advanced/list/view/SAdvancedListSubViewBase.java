/*
 * Base RecyclerView for list sub views. Subclasses choose the LinearLayoutManager, and init
 * installs it and forwards each scroll to an optional ScrollChangedListener. The listener receives
 * the first visible position, that item's pixel offset and the last visible position. Position
 * queries and scrollToPosition go through the stored manager, so init must run before them.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SAdvancedListSubViewBase extends RecyclerViewEx implements IAdvancedListSubView {

    private LinearLayoutManager manager;
    private ScrollChangedListener scrollChangedListener;

    public SAdvancedListSubViewBase(Context context) {
        super(context);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    @Override
    public Adapter getCellViewAdapter() {
        return getAdapter();
    }

    @Override
    public void setCellViewAdapter(Adapter cellViewAdapter) {
        setAdapter(cellViewAdapter);
    }

    @Override
    public void scrollToPosition(final int position, final int offset) {
        // Posting defers the scroll until the current main-thread work finishes instead of running
        // it immediately.
        post(new Runnable() {
            @Override
            public void run() {
                manager.scrollToPositionWithOffset(position, offset);
            }
        });
    }

    public int getFirstVisibleItemOffset() {
        View firstVisibleItem = getChildAt(0);
        int firstVisibleItemOffset = 0;
        if (firstVisibleItem != null) {
            // The offset is the first child's top minus the top padding. A child scrolled 30 px
            // above the padded edge gives -30, and no children gives 0.
            firstVisibleItemOffset = firstVisibleItem.getTop() - getPaddingTop();
        }
        return firstVisibleItemOffset;
    }

    @Override
    public int getFirstVisiblePosition() {
        return manager.findFirstVisibleItemPosition();
    }

    public int getVisibleItemCount() {
        return manager.getChildCount();
    }

    public int getLastVisiblePosition() {
        return manager.findLastVisibleItemPosition();
    }

    @Override
    public void setEmptyView(View emptyListImageImageView) {
        super.setEmptyView(emptyListImageImageView);
    }

    public abstract LinearLayoutManager createLayoutManager();


    @Override
    public void init() {
        manager = createLayoutManager();
        setLayoutManager(manager);
        setFocusable(false);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Qualified with the outer class: an unqualified call inside the listener would
                // call the listener's own onScrolled and recurse.
                SAdvancedListSubViewBase.this.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Without a listener, scrolling reports nothing.
        if (scrollChangedListener != null) {
            scrollChangedListener.scrollChanged(getFirstVisiblePosition(), getFirstVisibleItemOffset(), getLastVisiblePosition());
        }
    }

    @Override
    public void stopScroll() {
        super.stopScroll();
    }

    public View getView() {
        return this;
    }
}
