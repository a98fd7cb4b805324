/*
 * Lets a view handle the BACK key itself instead of leaving it to its host.
 */
package com.solrafen.norranex.ui.view;

/**
 * A view that may handle BACK itself; returns true when it did.
 */
public interface BackButtonListener {
    boolean onBackButtonPressed();
}
