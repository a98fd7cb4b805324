/*
 * Runs start-up for one app module through load(), which clears global state, runs loadInternal,
 * then runs onLoaded, and logs and rethrows any exception. loadInternal sets up storage,
 * localizations, config, fonts, the config cache and crash-report data, and only then publishes
 * the module to the application singleton. onLoaded then attaches the prefs provider, sets up the
 * AWS wrapper, starts the local data-source sync service and adds a location provider. Subclasses
 * supply config loading, storage configuration, localization, fonts and crash reporting through
 * the abstract factory methods.
 */
package com.solrafen.norranex.application;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigCache;
import com.solrafen.norranex.application.configloader.SettingsConfigCache;
import com.solrafen.norranex.application.exceptions.CustomizableAppBlockedException;
import com.solrafen.norranex.application.exceptions.CustomizableAppException;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.amazon.AmazonConfiguration;
import com.solrafen.norranex.network.amazon.AmazonConfigurationProvider;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.service.LocalDataSourceSynchronizeService;
import com.solrafen.norranex.storage.ExternalStorageProvider;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.storage.StorageConfiguration;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public abstract class AppLoader<APP_MODULE extends NorranexAppModule> {
    /**
     * Module that every load step fills in; it is set once in the constructor and handed to the
     * application only at the end of loadInternal.
     */
    private APP_MODULE appModule;

    public AppLoader(APP_MODULE appModule) {
        this.appModule = appModule;
    }

    /**
     * Resets the purchase info, the published module and the preloaded data, so a load that fails
     * partway leaves no module from an earlier load in place.
     */
    public void prepareLoading() throws Exception {
        NorranexApplication.getInstance().setPurchasesInfo(null);
        NorranexApplication.getInstance().setAppModule(null);
        DataPreloadManager.getInstance().clear();
    }

    /**
     * Final so that the prepare, load, onLoaded order cannot be changed; the exception is logged
     * with Timber and rethrown unchanged, so callers still see the failure.
     */
    public final void load() throws Exception {
        try {
            prepareLoading();
            loadInternal();
            onLoaded();
        } catch (Exception e) {
            Timber.e(e);
            throw e;
        }
    }

    /**
     * Order matters: loadFonts and initAwsWrapper read appModule.getConfig(), so loadConfig must
     * run before them, and the module is published last so it is never visible half-built.
     */
    protected void loadInternal() throws Exception {
        NorranexApplication instance = NorranexApplication.getInstance();

        initStorageProviders();
        loadLocalizations();

        // The returned Config is not used here; later steps read the config through the module.
        loadConfig();
        loadFonts();
        // The cache key is built from the app id and the current user id, so the user credentials
        // provider must already return user info at this point.
        appModule.setConfigCache(getConfigCache());
        applyCrashReportData();

        // Published before onLoaded runs, so the prefs, location provider and AWS setup are
        // attached after other code can already reach the module.
        instance.setAppModule(appModule);
    }

    /**
     * A new SettingsConfigCache is built on each call, over the preferences for the app and user
     * key.
     */
    public ConfigCache getConfigCache() {
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

    protected File getInternalFileDir() {
        return getApplicationContext().getFilesDir();
    }

    public AppLoadRequest getAppLoadRequest(){
        return appModule.getAppLoadRequest();
    }

    protected void initStorageProviders() {
        StorageConfiguration storageConfiguration = getStorageConfiguration();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);
    }

    /**
     * The prefs provider is created first because the LocationProvider below is built from its
     * getAppPrefs().
     */
    protected void onLoaded() throws IOException {
        AppPrefsProvider provider = new DefaultAppPrefsProvider(appModule);
        appModule.setAppPrefsProvider(provider);
        initAwsWrapper();
        syncLocalDatasources(appModule);
        appModule.setLocationProvider(new LocationProvider(provider.getAppPrefs()));
    }

    /**
     * The app id is passed as text, for example 42 becomes "42", together with the device id and
     * the Amazon part of the loaded config.
     */
    private void initAwsWrapper() throws IOException {
        String appId = String.valueOf(appModule.getAppId());
        String deviceId = Utils.getDeviceId();
        AmazonConfiguration configuration = appModule.getConfig().getAmazonConfiguration();
        AwsWrapper.init(new AmazonConfigurationProvider(getApplicationContext(), configuration, getRequestor(), appId, deviceId));
    }

    protected void applyCrashReportData() {
        CrashReportDataMaker reportDataMaker = createCrashReportDataMaker();
        reportDataMaker.make();
    }

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    /**
     * Joins the app id and user id with an underscore, for example app 42 and user 7 give "42_7",
     * so each user of each app gets separate cached config.
     */
    protected String getAppKeyForCache() {
        APP_MODULE appModule = getAppModule();
        return appModule.getAppId() + "_" + appModule.getUserCredentialsProvider().getUserInfo().getID();
    }

    /**
     * Throws CustomizableAppBlockedException only when isActive is false and does nothing
     * otherwise.
     */
    protected void throwAppException(boolean isActive) throws CustomizableAppException {
        if (!isActive) {
            throw new CustomizableAppBlockedException("App is blocked");
        }
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    protected abstract StorageConfiguration getStorageConfiguration();

    protected abstract Config loadConfig() throws Exception;

    protected abstract LocalizationProvider createLocalizationsProvider();

    protected abstract FontsProvider createFontsProvider();

    public APP_MODULE getAppModule() {
        return appModule;
    }

    protected Context getApplicationContext() {
        return appModule.getApplicationContext();
    }

    protected NewNorranexRequestor getRequestor() {
        return appModule.getRequestor();
    }

    private void loadLocalizations() {
        LocalizationProvider localizationsProvider = createLocalizationsProvider();
        localizationsProvider.load();
        appModule.setLocalizationsProvider(localizationsProvider);
    }

    /**
     * The parameter hides the field of the same name; the service is started with an intent built
     * from the module's application context.
     */
    private void syncLocalDatasources(NorranexAppModule appModule){
        Intent intent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        appModule.getApplicationContext().startService(intent);
    }

}
