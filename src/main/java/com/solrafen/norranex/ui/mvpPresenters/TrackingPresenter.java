/*
 * The external setters bring the form's visible and enabled conditions in. updateState asks the
 * presenter to recompute the button, and isEnabled and isVisible read back the combined outcome of
 * those conditions and the service's running state.
 */
package com.solrafen.norranex.ui.mvpPresenters;

/**
 * The presenter of a tracking button: binds to the tracking service while its view is attached
 * and combines the service's state with the form's visible and enabled conditions.
 */
public interface TrackingPresenter {
    void onAttachedView();

    void onDetachedView();

    boolean isRunning();

    void updateState();

    void setExternalEnabled(boolean isEnabled);

    void setExternalVisible(boolean isVisible);

    boolean isEnabled();

    boolean isVisible();
}
