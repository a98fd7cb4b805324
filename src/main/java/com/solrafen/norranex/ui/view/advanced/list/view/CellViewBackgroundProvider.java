/*
 * Declares one lookup from row position to background Drawable.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

/**
 * Background of the row at a position; null leaves the row without one.
 */
public interface CellViewBackgroundProvider {

    Drawable getBackground(int position);
}
