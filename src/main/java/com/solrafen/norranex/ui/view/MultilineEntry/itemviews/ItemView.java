/*
 * Shows one row model and reports taps on its edit and delete actions through one listener.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.itemviews;

import android.view.View;

/**
 * The view of one row of a multiline entry, showing a model of type T.
 */
public interface ItemView<T> {
    View getView();

    void setValue(T value);

    void setOnItemClickListener(OnClickListener listener);

    interface OnClickListener {
        void onEdit();

        void onDelete();
    }
}
