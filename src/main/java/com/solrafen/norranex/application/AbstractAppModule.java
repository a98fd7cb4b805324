/*
 * Holds the services of one loaded app in a mutable container. The requestor, context and load
 * request come from the constructor, and a layout builder is created there once. Localization,
 * fonts, prefs, location, config cache, config and app info are injected afterwards through
 * setters. Each getter returns whatever was last set, so it gives null until its setter has run.
 * Only the credentials provider is built on demand, through the subclass's
 * createCredentialsProvider. isPreviewProductionModule returns false and updateAppInfo does
 * nothing unless a subclass overrides them.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.LayoutBuilderFactoryImpl;
import com.solrafen.norranex.ui.view.LayoutBuilder;

public abstract class AbstractAppModule<T extends AppInfo> implements NorranexAppModule<T> {

  /**
   * Lock used only for the lazy creation of credentialsProvider.
   */
  private final Object credentialsLocker = new Object();
  private final LayoutBuilder layoutBuilder;
  private Context applicationContext;
  private NewNorranexRequestor requestor;
  private LocalizationProvider localizationProvider;
  private FontsProvider fontsProvider;
  private UserCredentialsProvider credentialsProvider;
  private AppPrefsProvider appPrefsProvider;
  private LocationProvider locationProvider;
  private ConfigCache configCache;
  private Config config;
  private AppLoadRequest loadRequest;
  private T appInfo;

  public AbstractAppModule(
      Context applicationContext,
      NewNorranexRequestor requestor,
      AppLoadRequest appLoadRequest) {
    this.requestor = requestor;
    this.applicationContext = applicationContext;
    this.loadRequest = appLoadRequest;
    // A fresh factory builds the layout builder once per module; the field is final and is never
    // replaced.
    this.layoutBuilder = new LayoutBuilderFactoryImpl().create();
  }

  @Override
  public Context getApplicationContext() {
    return applicationContext;
  }

  @Override
  public NewNorranexRequestor getRequestor() {
    return requestor;
  }

  @Override
  public LocalizationProvider getLocalizationProvider() {
    return localizationProvider;
  }

  @Override
  public FontsProvider getFontsProvider() {
    return fontsProvider;
  }

  /**
   * Double-checked creation. The unlocked first check skips locking once the provider exists, and
   * the second check inside the lock makes concurrent first callers build only one provider.
   */
  @Override
  public UserCredentialsProvider getUserCredentialsProvider() {
    if (credentialsProvider == null) {
      synchronized (credentialsLocker) {
        if (credentialsProvider == null) {
          credentialsProvider = createCredentialsProvider();
        }
      }
    }

    return credentialsProvider;
  }

  /**
   * Called at most once per module, from inside the credentialsLocker block.
   */
  protected abstract UserCredentialsProvider createCredentialsProvider();

  @Override
  public void updateAppInfo() {
    // empty
  }

  @Override
  public AppPrefsProvider getAppPrefsProvider() {
    return appPrefsProvider;
  }

  @Override
  public LocationProvider getLocationProvider() {
    return locationProvider;
  }

  @Override
  public void setLocationProvider(LocationProvider locationProvider) {
    this.locationProvider = locationProvider;
  }

  @Override
  public ConfigCache getConfigCache() {
    return configCache;
  }

  @Override
  public Config getConfig() {
    return config;
  }

  @Override
  public void setConfig(Config config) {
    this.config = config;
  }

  @Override
  public void setFontsProvider(FontsProvider fontsProvider) {
    this.fontsProvider = fontsProvider;
  }

  @Override
  public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
    this.localizationProvider = localizationProvider;
  }

  @Override
  public void setAppPrefsProvider(AppPrefsProvider appPrefsProvider) {
    this.appPrefsProvider = appPrefsProvider;
  }

  @Override
  public void setConfigCache(ConfigCache configCache) {
    this.configCache = configCache;
  }

  @Override
  public AppLoadRequest getAppLoadRequest() {
    return loadRequest;
  }

  public void setAppInfo(T appInfo) {
    this.appInfo = appInfo;
  }

  @Override
  public T getAppInfo() {
    return appInfo;
  }

  @Override
  public LayoutBuilder getLayoutBuilder() {
    return layoutBuilder;
  }

  @Override
  public boolean isPreviewProductionModule() {
    return false;
  }
}
