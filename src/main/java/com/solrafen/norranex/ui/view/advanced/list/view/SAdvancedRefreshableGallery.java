/*
 * Base for galleries with swipe-to-refresh. One SSubViewRefreshDecorator, inflated in the
 * constructor, wraps the subclass's sub view and reports swipe events back to this class. Opening
 * the swipe disables further swiping, marks the load as swipe-driven and calls refresh.
 * onDataLoaded closes the wrapper, and onClose re-enables swiping and clears the flag.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.values.SValue;

public abstract class SAdvancedRefreshableGallery extends SBaseListView<SValue> implements SwipeLayout.SwipeDenier, SwipeLayout.SwipeListener {
    private SSubViewRefreshDecorator subViewWrapper;
    private boolean refreshingFromSwipe = false;

    public SAdvancedRefreshableGallery(Context context) {
        super(context);
        // The cast requires the layout's root to be an SSubViewRefreshDecorator; it is inflated
        // without a parent and attached later by subclasses.
        subViewWrapper = (SSubViewRefreshDecorator) LayoutInflater.from(context).inflate(R.layout.gallery_swipe_layout, null);
        subViewWrapper.addSwipeListener(SAdvancedRefreshableGallery.this);
        subViewWrapper.addSwipeDenier(SAdvancedRefreshableGallery.this);
    }

    protected SSubViewRefreshDecorator getSubViewWrapper(SAdvancedListSubViewBase subView) {
        FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Each call puts the given sub view into the same single wrapper, so every gallery has one
        // wrapper.
        subViewWrapper.setSubView(subView, parent);
        return subViewWrapper;
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        subViewWrapper.close();
    }


    @Override
    public void showLoading() {
        // The progress bar is shown only when loading did not start from a swipe.
        setProgressBarVisibility(!refreshingFromSwipe);
        super.showLoading();
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Swiping stays disabled until onClose, so a second swipe cannot start another refresh
        // while one is running.
        layout.setSwipeEnabled(false);
        refreshingFromSwipe = true;
        SAdvancedRefreshableGallery.this.refresh();
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {
        layout.setSwipeEnabled(true);
        refreshingFromSwipe = false;
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }

    @Override
    public boolean shouldDenySwipe(MotionEvent event) {
        // Denies the swipe unless the list is at its top. First visible position 0 allows it; 3
        // denies it.
        return subViewWrapper.getFirstVisiblePosition() > 0;
    }
}
