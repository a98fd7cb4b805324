/*
 * Lays out a multiline entry's rows from an ItemAdapter and exposes its view and visibility.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.view.View;

/**
 * The view that lays out the rows of a multiline entry.
 */
public interface SubViewImpl {
    void setAdapter(ItemAdapter adapter);

    View getView();

    void setVisibility(int visibility);
}
