/*
 * Shared base for list item views that turns clicks into edit or delete callbacks and holds the
 * two colors a row uses.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.itemviews;

import android.view.View;

import com.norranex.work_order_invoice.R;

public abstract class AbstractItemView<T> implements View.OnClickListener, ItemView<T> {

    private final int foregroundColor;
    private final int iconColor;
    private ItemView.OnClickListener listener;

    public AbstractItemView(int foregroundColor, int dimForegroundColor) {
        this.foregroundColor = foregroundColor;
        this.iconColor = dimForegroundColor;
    }

    public void setOnItemClickListener(ItemView.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clicks on the primary container mean edit and clicks on the remove action mean delete. Any
     * other view id, or a click before a listener is set, is ignored.
     */
    public void onClick(View v) {
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.primary_container) {
            listener.onEdit();
        } else if (id == R.id.remove_action) {
            listener.onDelete();
        }
    }

    protected int getIconColor() {
        return iconColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }
}
