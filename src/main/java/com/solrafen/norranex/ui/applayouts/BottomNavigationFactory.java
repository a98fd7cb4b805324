/*
 * Builds the bottom-tab navigation. A bottom decoration provider made from the config's theme
 * styles a BottomNavigationLayout around the root layout, and a BottomNavigationPresenter drives
 * that layout with the app module.
 */
package com.solrafen.norranex.ui.applayouts;

import com.solrafen.norranex.application.NorranexAppModule;

/**
 * Bottom tabs (navigation type 0).
 */
public class BottomNavigationFactory implements NavigationFactory {

    private final NorranexAppModule appModule;

    public BottomNavigationFactory(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolder rootViewHolder) {
        // The config is read on each call, so its current theme is used.
        DecorationLayoutProvider provider = new BottomDecorationLayoutProvider(appModule.getConfig().getAppTheme());
        return new BottomNavigationPresenter(new BottomNavigationLayout(rootViewHolder, provider), appModule);
    }
}
