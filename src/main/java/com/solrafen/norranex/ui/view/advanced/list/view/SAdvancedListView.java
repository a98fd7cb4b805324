/*
 * Vertical list whose sub view is an SVerticalListSubView. inflateSubView adds it filling the
 * container, or with a wrapped height when needAdjustHeight is true.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.norranex.values.SValue;

public class SAdvancedListView<SVALUE extends SValue> extends SBaseListView<SVALUE> {

    private SVerticalListSubView subView;

    public SAdvancedListView(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater sInflater, ViewGroup subViewContainer) {
        subView = new SVerticalListSubView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        if (needAdjustHeight()) {
            // Height wraps the content, so the list takes only as much height as its items need.
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        subViewContainer.addView(subView, layoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
