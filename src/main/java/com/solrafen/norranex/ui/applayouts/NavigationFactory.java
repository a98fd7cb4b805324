/*
 * Builds the presenter for one navigation style around the given root layout; the bottom and side
 * factories implement it.
 */
package com.solrafen.norranex.ui.applayouts;

/**
 * Makes the navigation of the app screen, around the given root layout.
 */
public interface NavigationFactory {
    NavigationPresenter createPresenter(RootViewHolder rootViewHolder);
}
