/*
 * A mutable holder with public fields. subMenu starts as an empty list rather than null, so items
 * can be added to it directly, and the two-argument constructor leaves icon null.
 */
package com.solrafen.norranex.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An action bar item that a view adds while it is shown: a title and/or icon and the action run on
 * a tap, or a submenu of such items.
 */
public class CustomMenuItem {
    public String title;
    public Drawable icon;
    public Runnable action;
    public List<CustomMenuItem> subMenu = new ArrayList<>();

    public CustomMenuItem() {
    }

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
