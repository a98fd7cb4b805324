/*
 * Turns customized-app info to and from JSON with Gson and links it to the parent app's id. Both
 * directions use the same fixed date pattern.
 */
package com.solrafen.norranex.application.live;

import com.google.gson.GsonBuilder;

public class CustomAppInfoLoader extends AbstractLiveAppInfoLoader<CustomizedAppInfo> {

	public CustomAppInfoLoader(CustomizedAppModule appModule) {
		super(appModule);
	}

	@Override
	protected CustomizedAppInfo fromJson(String appInfoString) {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
				.serializeNulls()
				.create()
				.fromJson(appInfoString, CustomizedAppInfo.class);
	}

	@Override
	protected String toJson(CustomizedAppInfo appInfo) {
		return new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
				.create()
				.toJson(appInfo);
	}

	@Override
	protected CustomizedAppModule getAppModule() {
		return (CustomizedAppModule) super.getAppModule();
	}

	@Override
	long getAppId() {
		return getAppModule().getParentAppId();
	}
}
