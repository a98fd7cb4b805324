/*
 * Carries no settings of its own; its type alone marks the menu item.
 */
package com.solrafen.norranex.config.controls;

/**
 * A line between two items of the navigation menu.
 */
public class NavigationDivider extends NorranexButton {

    public NavigationDivider() {
    }
}
