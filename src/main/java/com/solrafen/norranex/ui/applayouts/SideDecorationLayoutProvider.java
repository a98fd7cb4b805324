/*
 * Side-menu counterpart of the bottom provider, keyed on the checked state instead of the selected
 * state. Item text and icon tints switch to the select-foreground color when an item is checked
 * and use the plain foreground color otherwise. Each item also gets a background that shows the
 * select-background color when checked and is transparent otherwise. All three are built in init,
 * and each getter returns null before that.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.NavigationTheme;

public class SideDecorationLayoutProvider extends DecorationLayoutProviderImpl {

    private ColorStateList itemTextColor;
    private ColorStateList itemIconColor;
    private StateListDrawable itemBackgroundColor;

    public SideDecorationLayoutProvider(AppTheme appTheme) {
        super(appTheme);
    }

    @Override
    protected void init() {
        NavigationTheme navigationTheme = getAppTheme().getNavigationTheme();
        // The first matching entry wins, so the checked entry must come before WILD_CARD, which
        // matches every state.
        int[][] navigationColorStates = new int[][]{
                new int[]{android.R.attr.state_checked},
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

        // A StateListDrawable also picks the first matching state set in addState order. Reusing
        // navigationColorStates keeps the background in step with the text and icon colors.
        itemBackgroundColor = new StateListDrawable();
        itemBackgroundColor.addState(navigationColorStates[0], new ColorDrawable(navigationTheme.getSelectBackgroundColor()));
        itemBackgroundColor.addState(navigationColorStates[1], new ColorDrawable(Color.TRANSPARENT));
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
        // Each call returns the one drawable instance built in init, not a new one.
        return itemBackgroundColor;
    }

}
