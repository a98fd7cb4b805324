/*
 * Holds the navigation colors: background, foreground, selected item, divider and header. Gson
 * fills them from the config's navigationTheme object, or a built-in dark set is used when that
 * key is absent. Gson maps JSON numbers straight onto the int fields, so colors here are plain
 * ARGB integers. A field missing from the JSON object stays 0, which is fully transparent.
 */
package com.solrafen.norranex.config.themes;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class NavigationTheme {

    private int backgroundColor;
    private int foregroundColor;
    private int selectBackgroundColor;
    private int selectForegroundColor;
    private int dividerColor;
    private int headerColor;

    /**
     * A present but non-object navigationTheme makes getAsJsonObject throw rather than fall back
     * to the default.
     */
    public static NavigationTheme fromJson(JsonObject themeConfig, Gson gson) {
        if (themeConfig.has("navigationTheme")) {
            return gson.fromJson(themeConfig.get("navigationTheme").getAsJsonObject(), NavigationTheme.class);
        } else {
            return makeDefaultNavigationTheme();
        }
    }

    /**
     * Used only when the config has no navigationTheme at all; the selected item is white text
     * on a dark gray background.
     */
    private static NavigationTheme makeDefaultNavigationTheme() {
        NavigationTheme theme = new NavigationTheme();

        theme.setBackgroundColor(Color.BLACK);
        theme.setForegroundColor(Color.GRAY);
        theme.setSelectBackgroundColor(Color.DKGRAY);
        theme.setSelectForegroundColor(Color.WHITE);
        theme.setDividerColor(Color.BLACK);
        theme.setHeaderColor(Color.BLACK);

        return theme;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getSelectBackgroundColor() {
        return selectBackgroundColor;
    }

    public int getSelectForegroundColor() {
        return selectForegroundColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setSelectBackgroundColor(int selectBackgroundColor) {
        this.selectBackgroundColor = selectBackgroundColor;
    }

    public void setSelectForegroundColor(int selectForegroundColor) {
        this.selectForegroundColor = selectForegroundColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }
}
