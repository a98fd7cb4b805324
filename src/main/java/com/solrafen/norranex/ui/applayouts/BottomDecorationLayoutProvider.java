/*
 * Builds the bottom-bar item colors from the app's navigation theme. Text and icon tints switch to
 * the select-foreground color when an item is selected and fall back to the plain foreground color
 * otherwise. No per-item background is supplied. The color lists are filled in init, and both
 * getters return null until init has run.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.NavigationTheme;

public class BottomDecorationLayoutProvider extends DecorationLayoutProviderImpl {

    private ColorStateList itemTextColor;
    private ColorStateList itemIconColor;

    public BottomDecorationLayoutProvider(AppTheme appTheme) {
        super(appTheme);
    }

    @Override
    protected void init() {
        NavigationTheme navigationTheme = getAppTheme().getNavigationTheme();
        // Order matters because a ColorStateList uses the first entry whose states match. The
        // selected entry must come before WILD_CARD, which matches any state; if they were
        // swapped, the selected color would never show.
        int[][] navigationColorStates = new int[][]{
                new int[]{android.R.attr.state_selected},
                StateSet.WILD_CARD
        };

        itemTextColor = new ColorStateList(
                navigationColorStates,
                new int[]{
                        navigationTheme.getSelectForegroundColor(),
                        navigationTheme.getForegroundColor()
                }
        );
        itemIconColor = new ColorStateList(
                navigationColorStates,
                new int[]{
                        navigationTheme.getSelectForegroundColor(),
                        navigationTheme.getForegroundColor()
                }
        );
    }

    @Override
    public ColorStateList getItemTextColor() {
        return itemTextColor;
    }

    @Override
    public ColorStateList getItemIconTintList() {
        return itemIconColor;
    }

    @Override
    public StateListDrawable getItemBackground() {
        // Null means tabs get no state-dependent background; BottomNavigationLayout passes this
        // value straight to setTabBackground.
        return null;
    }
}
