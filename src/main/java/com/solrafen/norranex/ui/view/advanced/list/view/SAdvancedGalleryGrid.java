/*
 * Gallery laid out as a grid, with the column count taken from the gallery control. inflateSubView
 * creates the grid sub view and makes it fill the container. getSubView returns that sub view,
 * which is null until inflateSubView has run.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.norranex.config.controls.AdvancedGalleryControl;

public final class SAdvancedGalleryGrid extends SBaseListView {
    private SGalleryGridSubView subView;

    public SAdvancedGalleryGrid(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup subViewContainer) {
        // The cast requires the control to be an AdvancedGalleryControl; any other control type
        // throws ClassCastException.
        AdvancedGalleryControl control = (AdvancedGalleryControl) getAdvancedControl();
        subView = new SGalleryGridSubView(getContext(), control.getColumnsCount());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        subViewContainer.addView(subView, layoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
