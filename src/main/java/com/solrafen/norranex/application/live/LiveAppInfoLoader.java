/*
 * Turns plain live app info to and from JSON with Gson, using the module's own app id.
 */
package com.solrafen.norranex.application.live;

import com.google.gson.GsonBuilder;
import com.solrafen.norranex.application.AppInfo;

public class LiveAppInfoLoader extends AbstractLiveAppInfoLoader<AppInfo> {

	public LiveAppInfoLoader(LiveAppModule<AppInfo> appModule) {
		super(appModule);
	}

	@Override
	protected AppInfo fromJson(String appInfoString) {
		return new GsonBuilder()
				.serializeNulls()
				.create()
				.fromJson(appInfoString, AppInfo.class);
	}

	@Override
	protected String toJson(AppInfo appInfo) {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
				.create()
				.toJson(appInfo);
	}

	@Override
	long getAppId() {
		// For a plain live module this is the id from resources.
		return getAppModule().getAppId();
	}
}
