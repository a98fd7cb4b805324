/*
 * Lets the bottom bar add, count, read and remove its tab views without knowing the concrete view
 * type.
 */
package com.solrafen.norranex.ui.applayouts.BottomNavigationBar;

import android.view.View;
import android.view.ViewGroup;

/**
 * The row that holds the bottom bar's tab views.
 */
interface TabsContainer {
    /**
     * The listener receives the tab's clicks; position is where the tab is placed.
     */
    void addTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener, boolean setSelected, int position);

    int getChildViewCount();

    View getChildViewAt(int position);

    void removeViewAt(int position);

    void removeAllViews();

    ViewGroup getView();
}
