/*
 * Callback a navigation layout fires when a tab is picked.
 */
package com.solrafen.norranex.ui.applayouts;

/**
 * Told when the user picks a tab: its position and the id of its control.
 */
public interface OnTabChangeListener {
    void changeTab(int position, String formId);
}
