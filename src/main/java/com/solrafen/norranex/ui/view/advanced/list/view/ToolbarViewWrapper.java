/*
 * Abstract list toolbar whose whole state is one int mode; the subclass stores that mode and, on
 * toolbarUpdate, shows the buttons that match it.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

/**
 * Toolbar of an advanced list, in one of its modes: 0 normal, 1 share, 2 edit, 3 deselect all,
 * 4 select all, 5 no items.
 */
public abstract class ToolbarViewWrapper {

    public abstract int getMode();

    abstract void setMode(int mode);

    /**
     * Shows the buttons of the current mode.
     */
    abstract void toolbarUpdate();
}
