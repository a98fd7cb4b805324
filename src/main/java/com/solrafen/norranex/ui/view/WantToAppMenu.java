/*
 * Declares one method that returns the CustomMenuItem list a view adds to the action bar.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.ui.CustomMenuItem;

import java.util.List;

/**
 * A view that puts its own items in the action bar menu while it is shown.
 */
public interface WantToAppMenu {
    List<CustomMenuItem> getCustomMenuItem();
}
