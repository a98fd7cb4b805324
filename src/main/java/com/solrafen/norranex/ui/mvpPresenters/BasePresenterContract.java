/*
 * Lifecycle callbacks a view forwards to its presenter as it enters and leaves the window.
 */
package com.solrafen.norranex.ui.mvpPresenters;

/**
 * A presenter told when its view is attached to and detached from the window.
 */
public interface BasePresenterContract {
    void onAttachedView();

    void onDetachedView();
}
