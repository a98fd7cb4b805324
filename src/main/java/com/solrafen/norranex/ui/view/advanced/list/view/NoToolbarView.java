/*
 * Toolbar that always reports mode 0 and ignores mode changes and update requests.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

public class NoToolbarView extends ToolbarViewWrapper {

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    void setMode(int mode) {

    }

    @Override
    void toolbarUpdate() {

    }
}
