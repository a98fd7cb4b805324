/*
 * Extends the live loading flow for customized apps. prepareLoading runs the base steps first,
 * which fill the module's app info. It then stores the user type, checks that the app is active
 * and picks the load branch. That branch then drives the server config source, the cache key and
 * the localization provider. Every other method reads the app info held by the module, so each one
 * is only meaningful after prepareLoading has run.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.solrafen.norranex.application.AppInfoLoader;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.CachedServerLocalizationProvider;
import com.solrafen.norranex.application.CrashReportDataMaker;
import com.solrafen.norranex.application.LocalizationProvider;
import com.solrafen.norranex.application.SettingsLocalizationsCache;
import com.solrafen.norranex.application.configloader.BranchedServerConfigProvider;
import com.solrafen.norranex.application.configloader.ConfigProvider;
import com.solrafen.norranex.application.exceptions.CustomizableAppException;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.storage.StorageConfiguration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class CustomizableAppLoader extends LiveAppLoader<CustomizedAppModule> {

	/**
	 * Read once at construction; the same object gets the user type set in prepareLoading and
	 * supplies the key in getAppKey.
	 */
	private final UserLoginInfo userInfo;

	public CustomizableAppLoader(CustomizedAppModule customizedAppModule, AppInfoLoader appInfoLoader) {
		super(customizedAppModule, appInfoLoader);
		userInfo = customizedAppModule.getUserCredentialsProvider().getUserInfo();
	}

	@Override
	public void prepareLoading() throws Exception {
		// Must run first, because it loads app info into the module; getAppInfo below would
		// otherwise see no data.
		super.prepareLoading();

		CustomizedAppInfo appInfo = getAppInfo();

		// With no app info the branch is left unchanged and loading goes on as a plain live app.
		if (appInfo == null) {
			Timber.d("App info is null");
			return;
		}

		AppLoadRequest appLoadRequest = getAppLoadRequest();

		CustomizedApp customizedApp = appInfo.getCustomizedApp();
		if (customizedApp == null) {
			return;
		}
		// The user type from the server overrides the local one and is saved at once, so later
		// reads of the credentials see it.
		if (StringUtils.isNotEmpty(customizedApp.getUserType())) {
			userInfo.setUserType(customizedApp.getUserType());
			getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
		}

		// isActive already requires the app to be unexpired, so an expired app gets the same
		// result here as an inactive one.
		checkNotExpiredOrThrow(customizedApp);

		// branch 2 is production, branch 0 is development
		if (!customizedApp.isOwner()) {
			appLoadRequest.setBranch(2);
			return;
		}

		// An owner with no production build can only load development, so no branch choice is
		// offered.
		if (!customizedApp.hasProductionVersion()) {
			appLoadRequest.setBranch(0);
			return;
		}

		// An owner with both builds must choose; the caller catches this exception to ask for a
		// branch, then retries with it set.
		if (!appLoadRequest.isBranchSelected()) {
			throw new ChooseBranchException("The branch is not selected");
		}
	}

	/**
	 * Gives the branch used in the storage key: 0 for owners and 2 for everyone else. It does not
	 * depend on the branch actually selected.
	 */
	private int getDefaultBranchToLoad(CustomizedApp customizedApp) {
		return customizedApp.isOwner() ?
				0 :
				2;
	}

	private void checkNotExpiredOrThrow(CustomizedApp customizedApp) throws CustomizableAppException {
		throwAppException(customizedApp.isActive());
	}

	@Override
	public List<ConfigProvider> getAvailableConfigSources() {
		// A customized app skips the bundled assets source and uses only the cache and the server;
		// loadConfig then orders them by version.
		boolean isCustomizedApp = getAppModule().isCustomizedApp();
		if (isCustomizedApp) {
			return Lists.newArrayList(
					createCachedConfigSource(),
					createServerConfigSource()
			);
		} else {
			return super.getAvailableConfigSources();
		}
	}

	@Override
	protected ConfigProvider createServerConfigSource() {
		CustomizedAppInfo appInfo = getAppInfo();
		// Without customized data, fall back to the plain live server source, which uses the load
		// request's app id.
		if (appInfo == null || appInfo.getCustomizedApp() == null) {
			return super.createServerConfigSource();
		}
		// Here the id comes from the module, which for an active customized app is its database
		// id, and the selected branch is passed along.
		return new BranchedServerConfigProvider(
				getRequestor(),
				getAppModule().getAppId(),
				appInfo.getITunesVersion(),
				userInfo,
				getAppLoadRequest().getBranch()
		);
	}

	@Override
	protected LocalizationProvider createLocalizationsProvider() {
		boolean isCustomizedApp = getAppModule().isCustomizedApp();
		return isCustomizedApp ? createCustomizableAppLocalizationProvider() : super.createLocalizationsProvider();
	}

	@Override
	protected StorageConfiguration getStorageConfiguration() {
		// Builds the same storage configuration as the base class but through this class's
		// getAppKey.
		String appKey = getAppKey();
		return new StorageConfiguration.Builder(getApplicationContext())
				.setAppKey(appKey)
				.build();
	}

	@Override
	public String getAppKey() {
		CustomizedAppInfo appInfo = getAppInfo();
		// Stays empty when there is no customized app, so storage matches the plain live app.
		String appKey = "";
		if (appInfo != null && appInfo.getCustomizedApp() != null) {
			if (userInfo != null) {
				appKey = Integer.toString(userInfo.getID());
			}
			// Example: user ID 42 as owner gives "42_0", and as non-owner gives "42_2"; with no
			// user info an owner gets "_0".
			appKey += "_" + getDefaultBranchToLoad(appInfo.getCustomizedApp());
		}
		return appKey;
	}

	@Override
	protected CrashReportDataMaker createCrashReportDataMaker() {
		return new CustomizableCrashReportDataMaker(getAppModule(), getAppLoadRequest(), getAppInfo());
	}

	@Override
	protected String getAppKeyForCache() {
		// Adds the selected branch, so cached config and localizations for production and
		// development never mix; for example "key-2" and "key-0".
		return super.getAppKeyForCache() + "-" + getAppLoadRequest().getBranch();
	}

	private LocalizationProvider createCustomizableAppLocalizationProvider() {
		// The preferences file name includes the branch-specific cache key, so each branch keeps
		// its own localization cache.
		String preferencesName = "localizations" + getAppKeyForCache();
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
				preferencesName,
				Context.MODE_PRIVATE
		);
		SettingsLocalizationsCache cache = new SettingsLocalizationsCache(sharedPreferences);
		// Branches other than production use the three-argument constructor with true; production
		// uses the default one.
		return getAppLoadRequest().getBranch() != 2 ?
				new CachedServerLocalizationProvider(getAppModule(), cache, true) :
				new CachedServerLocalizationProvider(getAppModule(), cache);
	}

	private CustomizedAppInfo getAppInfo() {
		return getAppModule().getAppInfo();
	}
}
