/*
 * Declares the shared services an application module hands out: the context, layout builder,
 * config and its cache, network requestor, localization, fonts, preferences, notifications and a
 * typed application info object. Most members are getters, a few replace a provider, and the rest
 * answer questions about the app's state, such as whether a login change needs a reload or a trial
 * has expired.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.LayoutBuilder;

/**
 * Application module is the way to expose common components.
 */
public interface NorranexAppModule<T extends AppInfo> {

    Context getApplicationContext();

    LayoutBuilder getLayoutBuilder();

    LocationProvider getLocationProvider();

    Config getConfig();

    ConfigCache getConfigCache();

    FontsProvider getFontsProvider();

    NewNorranexRequestor getRequestor();

    ProcessorUrlProvider getProcessorUrlProvider();

    LocalizationProvider getLocalizationProvider();

    UserCredentialsProvider getUserCredentialsProvider();

    ActionBarPresenter getActionBarPresenter();

    /**
     * Typed by the module's T parameter, so callers get the concrete AppInfo subtype without a
     * cast.
     */
    T getAppInfo();

    long getAppId();

    AppLoadRequest getAppLoadRequest();

    AppPrefsProvider getAppPrefsProvider();

    AppRestarter getAppRestarter();

    ExitAppBehaviour getExitBehaviour();

    NotificationSupport getNotificationSupport();

    boolean isPreviewProductionModule();

    /**
     * Only six providers can be swapped through this interface: location, config, config cache,
     * fonts, preferences and localizations.
     */
    void setLocationProvider(LocationProvider locationProvider);

    void setConfig(Config config);

    void setConfigCache(ConfigCache configCache);

    void setFontsProvider(FontsProvider fontsProvider);

    void setAppPrefsProvider(AppPrefsProvider appPrefsProvider);

    void setLocalizationsProvider(LocalizationProvider localizationsProvider);

    void updateAppInfo();

    boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo);

    boolean isTrialAndExpired();
}
