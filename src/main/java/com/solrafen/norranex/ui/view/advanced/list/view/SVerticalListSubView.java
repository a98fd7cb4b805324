/*
 * Vertical list sub view with a top-to-bottom, non-reversed linear layout; unlike the horizontal
 * gallery, it reports that it can expand.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

class SVerticalListSubView extends SAdvancedListSubViewBase {

    public SVerticalListSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public boolean canExpand() {
        return true;
    }
}
