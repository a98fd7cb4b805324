/*
 * Two callbacks with no arguments or results, so implementers keep any state themselves.
 */
package com.solrafen.norranex.interfaces;

/**
 * A view that follows its screen's resume and pause.
 */
public interface ActivityLifecycleListener {
    void onResume();

    void onPause();
}
