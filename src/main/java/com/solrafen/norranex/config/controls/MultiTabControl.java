/*
 * Holds the look of a tabbed container: its tab mode, tab and content heights, and tab font. It
 * also keeps separate content and background colours for selected and unselected tabs, and flags
 * for tab visibility, icon tinting and bold text. It is plain state written by setters and read by
 * getters. The nested TabMode enum lists the three ways a tab can be labelled.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.config.themes.common.Color;

public class MultiTabControl extends NorranexButton implements ContainerControl {
    /**
     * Null until set; the class gives no default mode.
     */
    private TabMode tabMode;

    private int tabHeight;
    private int contentHeight;

    private String tabFontName;
    private int tabFontSize;

    /**
     * These use the theme package's own Color type, not android.graphics.Color, and stay null
     * until set.
     */
    private Color tabContentSelectedColor;
    private Color tabContentDefaultColor;
    private Color tabBackgroundSelectedColor;
    private Color tabBackgroundDefaultColor;

    /**
     * All three flags start false.
     */
    private boolean tabsVisible;
    private boolean isTintedIcon;
    private boolean isTextBold;

    public TabMode getTabMode() {
        return tabMode;
    }

    public void setTabMode(TabMode tabMode) {
        this.tabMode = tabMode;
    }

    public int getTabHeight() {
        return tabHeight;
    }

    public void setTabHeight(int tabHeight) {
        this.tabHeight = tabHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public String getTabFontName() {
        return tabFontName;
    }

    public void setTabFontName(String tabFontName) {
        this.tabFontName = tabFontName;
    }

    public int getTabFontSize() {
        return tabFontSize;
    }

    public void setTabFontSize(int tabFontSize) {
        this.tabFontSize = tabFontSize;
    }

    public Color getTabContentSelectedColor() {
        return tabContentSelectedColor;
    }

    public void setTabContentSelectedColor(Color tabContentSelectedColor) {
        this.tabContentSelectedColor = tabContentSelectedColor;
    }

    public Color getTabContentDefaultColor() {
        return tabContentDefaultColor;
    }

    public void setTabContentDefaultColor(Color tabContentDefaultColor) {
        this.tabContentDefaultColor = tabContentDefaultColor;
    }

    public Color getTabBackgroundSelectedColor() {
        return tabBackgroundSelectedColor;
    }

    public void setTabBackgroundSelectedColor(Color tabBackgroundSelectedColor) {
        this.tabBackgroundSelectedColor = tabBackgroundSelectedColor;
    }

    public Color getTabBackgroundDefaultColor() {
        return tabBackgroundDefaultColor;
    }

    public void setTabBackgroundDefaultColor(Color tabBackgroundDefaultColor) {
        this.tabBackgroundDefaultColor = tabBackgroundDefaultColor;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
    }

    public boolean isTintedIcon() {
        return isTintedIcon;
    }

    public void setTintedIcon(boolean tintedIcon) {
        isTintedIcon = tintedIcon;
    }

    public boolean isTextBold() {
        return isTextBold;
    }

    public void setTextBold(boolean textBold) {
        isTextBold = textBold;
    }

    /**
     * SerializedName ties each constant to its exact upper-case JSON string, so Gson reads
     * "ICON_TEXT" as ICON_TEXT; any other string matches no constant.
     */
    public enum TabMode {
        @SerializedName("TEXT")TEXT,
        @SerializedName("ICON")ICON,
        @SerializedName("ICON_TEXT")ICON_TEXT
    }

}
