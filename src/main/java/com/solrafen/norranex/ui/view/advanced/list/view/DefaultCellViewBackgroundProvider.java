/*
 * Gives list rows alternating background colors taken from the app theme, two drawables built once
 * and chosen by row position.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.solrafen.norranex.config.themes.AppTheme;

public class DefaultCellViewBackgroundProvider implements CellViewBackgroundProvider {
    private final ColorDrawable firstGradientDrawable;
    private final ColorDrawable secondGradientDrawable;

    public DefaultCellViewBackgroundProvider(AppTheme theme) {
        firstGradientDrawable = new ColorDrawable(theme.getListBackgroundColor());
        secondGradientDrawable = new ColorDrawable(theme.getListAltBackgroundColor());
    }

    @Override
    public Drawable getBackground(int position){
        // Position 3 gives 3 % 2 = 1 and the alternate color; any position whose remainder is not
        // 0, including negative odd ones, also gets the alternate.
        int colorIndex = position % 2;
        Drawable drawable = colorIndex == 0 ? firstGradientDrawable : secondGradientDrawable;
        // Returns a new drawable from the shared constant state, so each row gets its own instance
        // instead of the cached one.
        return drawable.getConstantState().newDrawable();
    }
}
