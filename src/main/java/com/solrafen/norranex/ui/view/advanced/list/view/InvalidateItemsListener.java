/*
 * Declares a single no-argument callback fired after list items change.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

/**
 * Told when the items of a list have been removed or changed, so it can lay them out again.
 */
public interface InvalidateItemsListener {

    void notifyInvalidated();
}
