/*
 * Drives loading for a live app. prepareLoading fetches app info and can stop with a new-version
 * exception. loadConfig then asks the available config providers, ordered by version, and the
 * first one that returns text wins. That config is parsed, set on the module and written to the
 * config cache. Font, storage, localization and crash-report helpers are built from the same
 * module and load request, and subclasses change the sources and keys through the protected
 * factory methods.
 */
package com.solrafen.norranex.application.live;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solrafen.norranex.application.AndroidFontsDiskCache;
import com.solrafen.norranex.application.AppInfo;
import com.solrafen.norranex.application.AppInfoLoader;
import com.solrafen.norranex.application.AppLoader;
import com.solrafen.norranex.application.CrashReportDataMaker;
import com.solrafen.norranex.application.FontsProvider;
import com.solrafen.norranex.application.LocalizationProvider;
import com.solrafen.norranex.application.LruFontMemCache;
import com.solrafen.norranex.application.NetworkFontProvider;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.configloader.AssetsConfigProvider;
import com.solrafen.norranex.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.norranex.application.configloader.CachedConfigProvider;
import com.solrafen.norranex.application.configloader.ConfigLoader;
import com.solrafen.norranex.application.configloader.ConfigProvider;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.application.exceptions.NewVersionAvailableException;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ConfigParser;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.storage.StorageConfiguration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class LiveAppLoader<LIVE_APP_MODULE extends LiveAppModule> extends AppLoader<LIVE_APP_MODULE> {

	/**
	 * Fills the module's app info when prepareLoading calls it; every later getAppInfo read
	 * depends on that.
	 */
	private AppInfoLoader appInfoLoader;

	public LiveAppLoader(LIVE_APP_MODULE liveAppModule, AppInfoLoader appInfoLoader) {
		super(liveAppModule);
		this.appInfoLoader = appInfoLoader;
	}

	@Override
	public void prepareLoading() throws Exception {
		super.prepareLoading();
		// Must come after the base preparation and before the version check, which reads the app
		// info this fills.
		appInfoLoader.loadAppInfo();
		AppInfo appInfo = getAppModule().getAppInfo();
		Timber.d("AppInfo: " + (appInfo == null ? "null" : new Gson().toJson(appInfo)));

		// The load request can opt out of the check, for example when a restart should go ahead
		// without asking about updates.
		if (!getAppLoadRequest().isNotCheckUpdate()) {
			checkNotAvailableNewVersionOrThrow(appInfo);
		}
	}

	private void checkNotAvailableNewVersionOrThrow(AppInfo appInfo) throws NewVersionAvailableException {
		if (appInfo == null) {
			//AppInfo == null means that there is no iTunes version, so no new version action is required
			return;
		}
		String versionName = getAppModule().getVersionName();
		String iTunesVersion = appInfo.getITunesVersion();
		Timber.i("iTunesVersion: old = " + versionName + ", new = "+ iTunesVersion);
		// Any difference counts, including an older store version. For example, "1.0.5" against
		// "1.0.6" throws, and a null store version throws too.
		if (!versionName.equals(iTunesVersion)) {
			throw new NewVersionAvailableException("A New Update is Available");
		}
	}

	public List<ConfigProvider> getAvailableConfigSources() {
		// Order here does not decide priority, since loadConfig sorts the sources by version.
		return Lists.newArrayList(createAssetsConfigSource(), createCachedConfigSource(), createServerConfigSource());
	}

	@Override
	protected Config loadConfig() throws Exception {
		Timber.i("Loading app: " + getAppLoadRequest());
		return loadConfig(getAvailableConfigSources());
	}

	@Override
	protected LocalizationProvider createLocalizationsProvider() {
		return new AssetsLocalizationsProvider(getApplicationContext());
	}

	@Override
	protected StorageConfiguration getStorageConfiguration() {
		return new StorageConfiguration.Builder(getApplicationContext())
				.setAppKey(getAppKey())
				.build();
	}

	@Override
	protected FontsProvider createFontsProvider() {
		// The memory and disk caches are shared between the network provider and the live provider
		// wrapping it.
		LruFontMemCache cache = new LruFontMemCache();
		AndroidFontsDiskCache diskCache = new AndroidFontsDiskCache(getInternalFileDir());
		// Reads the fonts URL from the module's config, so this needs loadConfig to have set a
		// config first.
		NetworkFontProvider provider = new NetworkFontProvider(cache, diskCache, getAppModule().getConfig().getFontsUrl());
		return new LiveFontProvider(getApplicationContext(), cache, diskCache, provider);
	}

	@Override
	protected CrashReportDataMaker createCrashReportDataMaker() {
		return new LiveCrashReportDataMaker(getAppModule());
	}

	protected ConfigProvider createServerConfigSource() {
		AppInfo appInfo = getAppModule().getAppInfo();
		// Asks the server for the store version when app info exists, and otherwise for the app's
		// built-in version name.
		String version = appInfo != null ? appInfo.getITunesVersion() : getAppModule().getVersionName();
		return new LiveServerConfigProvider(getRequestor(), getAppLoadRequest().getAppId(), version, false, getAppLoadRequest().getBranch());
	}

	protected ConfigProvider createCachedConfigSource() {
		return new CachedConfigProvider(getConfigCache());
	}

	protected AssetsConfigProvider createAssetsConfigSource() {
		return new AssetsConfigProvider(getApplicationContext());
	}

	private Config loadConfig(List<ConfigProvider> configProviders) throws Exception {
		// Null or empty source lists fail at once instead of falling through to the "Config is
		// null" error.
		if (configProviders == null || configProviders.isEmpty()) {
			throw new Exception("Can not load config");
		}
		NorranexAppModule appModule = getAppModule();
		List<ConfigProvider> sources = new ConfigLoader(configProviders).getSourcesSortedByVersion();
		for (ConfigProvider source : sources) {
			try {

				ConfigVersion version = source.getVersion();
				Timber.i("Loading config by " + source.getClass().getSimpleName() + "Provider version: " + version);
				String config = source.getConfig();
				// Empty text moves on to the next source without touching the module or the cache.
				if (StringUtils.isNotEmpty(config)) {
					Config c = ConfigParser.parse(config);
					appModule.setConfig(c);
					// The raw text is cached with its source version and force-update flag, so a
					// later cached source can offer the same config.
					getConfigCache().store(config, version, c.getForceUpdate());
					Timber.i(c.getAppDbId() + ":" + c.getAppState() + " : Config loaded by: " + source.getClass().getSimpleName() +
							" Provider version:" + version + " Config version:"+ c.getAppVersion());
					return c;
				} else {
					Timber.e("Cant load config by " + source.getClass().getSimpleName() + "Provider version:" + version);
				}
			} catch (NorranexApiException e) {
				Timber.e(e);
				// API errors stop the whole load, because another source would not recover from
				// them.
				throw e;
			} catch (Exception e) {
				// Parse or provider errors only skip this source; if every source fails, the
				// exception below is thrown.
				Timber.e(e);
			}
		}
		throw new Exception("Config is null");
	}

	public String getAppKey() {
		// The empty key gives plain live apps one shared storage area; subclasses give per-user
		// keys.
		return "";
	}
}
