/*
 * Access to the inflated app root layout and its content frame.
 */
package com.solrafen.norranex.ui.applayouts;

import android.view.ViewGroup;

/**
 * The app screen's root layout and the frame the forms are shown in.
 */
public interface RootViewHolder {
    ViewGroup getRootView();

    ViewGroup getContentView();
}
