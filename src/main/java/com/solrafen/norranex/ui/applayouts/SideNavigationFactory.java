/*
 * Builds the side-drawer navigation the same way as the bottom one. It makes a side decoration
 * provider from the config's theme, a SideNavigationLayout around the root layout and a
 * SideNavigationPresenter.
 */
package com.solrafen.norranex.ui.applayouts;

import com.solrafen.norranex.application.NorranexAppModule;

/**
 * A side drawer menu.
 */
public class SideNavigationFactory implements NavigationFactory {

    private final NorranexAppModule appModule;

    public SideNavigationFactory(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolder rootViewHolder) {
        DecorationLayoutProvider provider = new SideDecorationLayoutProvider(appModule.getConfig().getAppTheme());
        return new SideNavigationPresenter(new SideNavigationLayout(rootViewHolder, provider), appModule);
    }
}
