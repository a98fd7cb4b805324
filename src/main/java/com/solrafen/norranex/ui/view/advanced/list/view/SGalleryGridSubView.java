/*
 * Grid sub view whose layout manager is a GridLayoutManager with the column count given at
 * construction; canExpand returns false.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

class SGalleryGridSubView extends SAdvancedListSubViewBase {
    private int columnsCount;

    public SGalleryGridSubView(Context context, int columnsCount) {
        super(context);
        // Stored before init calls createLayoutManager; GridLayoutManager rejects a span count
        // below 1.
        this.columnsCount = columnsCount;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new GridLayoutManager(getContext(), columnsCount);
    }

    @Override
    public boolean canExpand() {
        return false;
    }
}
