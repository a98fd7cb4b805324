/*
 * Reads the shared navigation colours from the stored AppTheme and its navigation theme on every
 * call. Subclasses build their item state lists in init.
 */
package com.solrafen.norranex.ui.applayouts;

import android.graphics.Typeface;

import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.utils.StylingUtils;

/**
 * The colours shared by both kinds of navigation; a subclass makes the item colours in init().
 */
public abstract class DecorationLayoutProviderImpl implements DecorationLayoutProvider {

    private final AppTheme appTheme;

    public DecorationLayoutProviderImpl(AppTheme appTheme) {
        this.appTheme = appTheme;
        // init runs inside this constructor, after appTheme is set but before the subclass's field
        // initializers. Any field with an initializer would overwrite a value init put there.
        init();
    }

    protected abstract void init();

    protected AppTheme getAppTheme() {
        return appTheme;
    }

    @Override
    public int getBackgroundColor() {
        return appTheme.getBackgroundColor();
    }

    @Override
    public int getNavigationBackgroundColor() {
        return appTheme.getNavigationTheme().getBackgroundColor();
    }

    @Override
    public int getTextColor() {
        return appTheme.getForegroundColor();
    }

    @Override
    public int getHeaderColor() {
        return appTheme.getNavigationTheme().getHeaderColor();
    }

    @Override
    public int getDividerColor() {
        return appTheme.getNavigationTheme().getDividerColor();
    }

    @Override
    public Typeface getHeaderFont() {
        // StylingUtils chooses between the theme's global font and Verdana.
        return StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
    }
}
