/*
 * Sets up process-wide state when the Android process starts and hands it out through static
 * accessors. onCreate stores the singleton, plants the Crashlytics logging tree, sets up the
 * storage providers and the ORMLite log level, then starts SAds and the AWS caching setup. Most
 * per-app services are reached through an app module that is injected later through setAppModule.
 * These services are the config, user credentials, location, processor URL and fonts. Until a
 * module is set, their accessors return null, an empty user or a default. Memory callbacks trim
 * Glide and the data, formula and font caches, and record in a static flag whether the app has
 * gone to the background.
 */
package com.solrafen.norranex;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.logger.Log;
import com.solrafen.norranex.ads.SAds;
import com.solrafen.norranex.application.DefaultProcessorUrlProvider;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.location.LocationStrategy;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.logger.Analytics;
import com.solrafen.norranex.logger.CrashlyticsReportingTree;
import com.solrafen.norranex.logger.FirebaseKitEventLogger;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.storage.ExternalStorageProvider;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.storage.StorageConfiguration;

import timber.log.Timber;

public class NorranexApplication extends Application {

  /**
   * Passed to SAds.init in onCreate as the ad test devices.
   */
  private static final String[] ADS_TEST_DEVICES = {
    "47516513320978CADB43E397C2F9478B",
    "78EE44CA42D66F1AB05C701D365CC94F"
  };

  /**
   * Kept static so isFromBackground works without the singleton; every onTrimMemory call
   * overwrites it.
   */
  private static boolean frombackground;
  /**
   * Null until onCreate assigns it, so the static accessors depend on onCreate having started.
   */
  protected static NorranexApplication instance;

  protected FormManager formManager;

  private int adBoundsCount;

  private PurchasesInfo purchasesInfo;

  private NorranexAppModule appModule;

  public static NorranexApplication getInstance() {
    return instance;
  }

  /**
   * Returns null both when no app module is set and when the module holds no config yet.
   */
  public static Config getConfig() {
    return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
  }

  public static AppTheme getAppTheme() {
    Config config = getConfig();
    if (config != null) {
      return config.getAppTheme();
    }
    return null;
  }

  /**
   * Reads the static instance directly, and formManager is only created in onCreate.
   */
  public static FormManager getFormManager() {
    return instance.formManager;
  }

  public static Context getContext() {
    return getInstance().getApplicationContext();
  }

  public boolean isPreview() {
    return getResources().getBoolean(com.norranex.work_order_invoice.R.bool.isPreviewApp);
  }

  @Override
  public void onCreate() {
    // Assigned before super.onCreate so getInstance already returns this application during the
    // superclass call and every initialiser after it.
    instance = this;
    super.onCreate();

    // Loggers come first so the Timber calls below already reach the Crashlytics tree.
    initLoggers();

    Timber.i("onCreate");

    // Glide keeps its request on each view under this resource id instead of the plain view tag,
    // which leaves setTag free for the app's own use.
    ViewTarget.setTagId(com.norranex.work_order_invoice.R.id.glide_tag);

    Context applicationContext = getApplicationContext();

    formManager = new FormManager();

    // One configuration object is shared by both the internal and the external storage provider.
    StorageConfiguration configuration =
        new StorageConfiguration.Builder(applicationContext).build();
    InternalStorageProvider.getInstance().init(configuration);
    ExternalStorageProvider.getInstance().init(configuration);
    // Sets ORMLite's logger level through its system property; Log.Level.INFO.name() yields the
    // string "INFO".
    System.setProperty(
        "com.j256.ormlite.logger.level",
        Log.Level.INFO.name());

    SAds.init(ADS_TEST_DEVICES);
    AwsWrapper.loadCachingConfiguration(this);
  }

  private void initLoggers() {
    CrashlyticsReportingTree tree = new CrashlyticsReportingTree();

    // These custom keys attach build identification to every crash report.
    FirebaseCrashlytics.getInstance().setCustomKey("build_version", "b931c8294");
    FirebaseCrashlytics.getInstance().setCustomKey("build_date", "2022-07-15 13:25:16");
    FirebaseCrashlytics.getInstance()
        .setCustomKey("code_version", 49);

    Analytics.addEventLogger(FirebaseKitEventLogger.create(FirebaseAnalytics.getInstance(this)));

    Timber.plant(tree);
  }

  /**
   * When no app module is set, the URL comes from DefaultProcessorUrlProvider.
   */
  public synchronized String getProcessorUrl() {
    return appModule != null
        ? appModule.getProcessorUrlProvider().getProcessorUrl() :
        DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
  }

  /**
   * Never returns null: a missing module and a null stored user both give
   * UserLoginInfo.EMPTY_USER.
   */
  public UserLoginInfo getUserInfo() {
    UserLoginInfo userInfo = getAppModule() != null ? getAppModule().getUserCredentialsProvider().getUserInfo() : null;
    return userInfo == null ? UserLoginInfo.EMPTY_USER : userInfo;
  }

  /**
   * Without an app module the call does nothing and the user is not stored.
   */
  public void setUserInfo(UserLoginInfo userInfo) {
    if (getAppModule() != null) {
      getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
    }
  }

  public Location getLocation() {
    return getLocationStrategy().getLocation();
  }

  /**
   * Null until an app module is set; getLocation, getAddress and getDistanceUnits all call through
   * this result.
   */
  public LocationStrategy getLocationStrategy() {
    if (getAppModule() != null) {
      return getAppModule().getLocationProvider().getStrategy();
    }
    return null;
  }

  public Address getAddress() {
    return getLocationStrategy().getAddress();
  }

  public String getDistanceUnits() {
    return getLocationStrategy().getDistanceUnits();
  }

  public int getAdBoundsCount() {
    return adBoundsCount;
  }

  public void setAdBoundsCount(int adBoundsCount) {
    this.adBoundsCount = adBoundsCount;
  }

  public PurchasesInfo getPurchasesInfo() {
    return purchasesInfo;
  }

  public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
    this.purchasesInfo = purchasesInfo;
  }

  public NorranexAppModule getAppModule() {
    return appModule;
  }

  public void setAppModule(NorranexAppModule appModule) {
    this.appModule = appModule;
  }

  /**
   * Clears the in-memory caches of data sources and formulas, and the font cache only when a
   * module exists; onTrimMemory calls it at every level.
   */
  @SuppressWarnings("unchecked")
  private void clearMemoryCache() {
    DataSourceManager.getInstance().clearMemoryCache();
    FormulasEngine.clearCache();
    if (appModule != null) {
      appModule.getFontsProvider().clearMemoryCache();
    }
  }

  /**
   * For example, TRIM_MEMORY_UI_HIDDEN sets the background flag to true, while any other level,
   * such as TRIM_MEMORY_RUNNING_LOW, resets it to false.
   */
  @Override
  public void onTrimMemory(int level) {
    Timber.i("onTrimMemory at level %s", level);
    setFromBackground(
        (level == TRIM_MEMORY_BACKGROUND) || (level == TRIM_MEMORY_UI_HIDDEN));
    super.onTrimMemory(level);
    // Glide trims according to the level, whereas clearMemoryCache below empties the app caches
    // whatever the level is.
    GlideApp.get(this).trimMemory(level);
    clearMemoryCache();
  }

  @Override
  public void onLowMemory() {
    Timber.i("onLowMemory");
    super.onLowMemory();
    GlideApp.get(this).clearMemory();
  }

  public static boolean isFromBackground() {
    return frombackground;
  }

  public static void setFromBackground(boolean frombackground) {
    NorranexApplication.frombackground = frombackground;
  }
}
