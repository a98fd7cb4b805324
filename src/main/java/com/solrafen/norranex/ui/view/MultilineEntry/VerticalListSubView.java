/*
 * A LinearLayout that shows each adapter item as a direct child view and registers itself as the
 * adapter's data observer. onChanged rebuilds every child. notifyItemRemoved drops a single child
 * by index, so child indexes are assumed to match adapter positions.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import timber.log.Timber;

public class VerticalListSubView extends LinearLayout implements ItemAdapter.DataObserver, SubViewImpl {

    private ItemAdapter adapter = null;

    public VerticalListSubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ItemAdapter adapter) {
        // Unregistering the old adapter stops it from calling back into this view after the
        // switch.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this);
        }
        removeAllViewsInLayout();

        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this);
            populateFromAdapter();
        } else {
            Timber.e("No adapter attached.");
        }
        requestLayout();
    }

    private void populateFromAdapter() {
        if (adapter.isEmpty()) {
            Timber.e("Adapter is empty");
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            addItemToLayout(i);
        }
    }

    private void addItemToLayout(int position) {
        View result = adapter.getView(this, position);
        result.setEnabled(isEnabled());
        // The child index equals the adapter position so that notifyItemRemoved can find the child
        // by position. Layout requests are suppressed here, and callers call requestLayout once
        // after adding all items.
        addViewInLayout(result, position, result.getLayoutParams(), true);
    }

    @Override
    public void onChanged() {
        removeAllViewsInLayout();
        populateFromAdapter();
        requestLayout();
    }

    @Override
    public void notifyItemRemoved(int position) {
        View remove = getChildAt(position);
        // A position with no child is ignored instead of failing.
        if (remove == null) return;
        removeViewInLayout(remove);
        requestLayout();
    }

    @Override
    public View getView() {
        return this;
    }
}
