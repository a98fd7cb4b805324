/*
 * Gallery whose sub view is an SGalleryHorizontalSubView wrapped in the inherited swipe-to-refresh
 * decorator. The wrapper fills the width and wraps its content height.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SAdvancedHorizontalGallery extends SAdvancedRefreshableGallery {

    private SGalleryHorizontalSubView subView;

    public SAdvancedHorizontalGallery(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater sInflater, ViewGroup subViewContainer) {
        subView = new SGalleryHorizontalSubView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Adds the decorator returned by getSubViewWrapper, which now holds the sub view, so
        // swipes are routed through it.
        subViewContainer.addView(getSubViewWrapper(subView), layoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
