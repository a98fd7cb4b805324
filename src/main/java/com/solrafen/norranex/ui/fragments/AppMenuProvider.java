/*
 * Declares operations for adding or clearing custom menu items and for enabling the save option
 * menu.
 */
package com.solrafen.norranex.ui.fragments;

import com.solrafen.norranex.ui.CustomMenuItem;

import java.util.List;

public interface AppMenuProvider {

    void addCustomMenuItem(CustomMenuItem item);

    void addCustomMenuItems(List<CustomMenuItem> items);

    void clearAllCustomMenuItems();

    void enableSaveOptionMenu(boolean enable);
}
