/*
 * Three color values kept as ints behind getters; the fields are protected so subclasses can fill
 * them, and each reads 0 until assigned.
 */
package com.solrafen.norranex.config.themes;

/**
 * The app's base colors; AppTheme fills them from the config's theme.
 */
public class AppThemeLite {

    protected int backgroundColor;
    protected int foregroundColor;
    protected int navBarColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getNavBarColor() {
        return navBarColor;
    }
}
