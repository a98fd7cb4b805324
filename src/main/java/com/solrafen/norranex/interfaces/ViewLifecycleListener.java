/*
 * One callback with no arguments for releasing what is tied to the view.
 */
package com.solrafen.norranex.interfaces;

/**
 * A view that releases what it holds when its screen's view is destroyed.
 */
public interface ViewLifecycleListener {
    void onDestroyView();
}
