/*
 * Gallery shown together with a detail view in one vertically scrolling column. inflateSubView
 * puts the refresh-wrapped sub view into a vertical LinearLayout inside a NestedScrollView and
 * attaches the detail view to that same layout. Item selections from the sub view reach the
 * presenter as clicks. Activity results go to the detail view before the base handling, and the
 * saved state is the detail view's state alone.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collections;

import timber.log.Timber;

public final class SAdvancedGallerySplitScreen extends SAdvancedRefreshableGallery implements SGallerySplitScreenSubView.SelectItemListener {

    private SGallerySplitScreenSubView subView;

    public SAdvancedGallerySplitScreen(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup subViewContainer) {
        AdvancedGalleryControl control = (AdvancedGalleryControl) getAdvancedControl();
        // Passes this view as the selection listener, so the sub view's selections arrive in
        // itemSelected.
        subView = new SGallerySplitScreenSubView(getContext(), control.isShowDetailOnScroll(), this);
        subView.setItemWidth(control.getCellViewWidth());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        SSubViewRefreshDecorator wrapper = getSubViewWrapper(subView);
        NestedScrollView parentScrollView = new NestedScrollView(subViewContainer.getContext());
        // Blocking descendant focus keeps a focused child from making the scroll view jump to it.
        parentScrollView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        LinearLayout subViewContainerLayout = new LinearLayout(subViewContainer.getContext());
        subViewContainerLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The wrapper is added rather than the sub view itself, so the swipe-to-refresh handling
        // stays around the gallery.
        subViewContainerLayout.addView(wrapper, listParams);
        parentScrollView.addView(subViewContainerLayout, lp);
        subViewContainer.addView(parentScrollView, lp);
        // The detail view gets the inner LinearLayout, not the scroll view, because a
        // NestedScrollView accepts only one direct child.
        getDetailView().attach(subViewContainerLayout);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // The detail view receives the result first; the return value still comes from the base
        // class.
        getDetailView().setActivityResults(Collections.singletonList(sBundle));
        return super.onActivityResult(sBundle);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    @Override
    public void onItemRemoved(int index) {
        // When the adapter reports no items, the detail view is hidden and its loading state
        // cleared before the base class handles the removal.
        if (getAdapter().getItemCount() <= 0) {
            getDetailView().hideView();
            getDetailView().hideLoading();
        }
        super.onItemRemoved(index);
    }

    /**
     * Only the detail view's state is saved and restored here; the sub view's scroll position is
     * not part of it.
     */
    @Override
    public Serializable getState() {
        return getDetailView().getState();
    }

    @Override
    public void loadState(Serializable state) {
        getDetailView().loadState(state);
    }

    @Override
    public void itemSelected(int itemIndex) {
        int itemCount = getAdapter().getItemCount();
        // Out-of-range indexes are logged instead of clicked. For example, index 5 with 5 items is
        // logged.
        if (itemIndex < itemCount) {
            getPresenter().onItemClick(itemIndex);
        } else {
            Timber.e(String.format("Scroll error. Request to scroll %d of %d element", itemIndex, itemCount));
        }
    }
}
