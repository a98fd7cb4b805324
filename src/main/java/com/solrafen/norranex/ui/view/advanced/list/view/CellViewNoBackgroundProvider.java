/*
 * A background provider that gives every position a null background, so rows have none.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

public class CellViewNoBackgroundProvider implements CellViewBackgroundProvider {
    @Override
    public Drawable getBackground(int position) {
        return null;
    }
}
