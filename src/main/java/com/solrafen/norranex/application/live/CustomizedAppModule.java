/*
 * Supplies the app id and trial state for a module whose app info may describe a customized app.
 * When that app is present and active, its database id replaces the id of the parent app. The
 * parent id stays available for loading the info itself.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;

import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.network.NewNorranexRequestor;

public class CustomizedAppModule extends LiveAppModule<CustomizedAppInfo> {

	public CustomizedAppModule(Context applicationContext, NewNorranexRequestor requestor, AppLoadRequest appLoadRequest) {
		super(applicationContext, requestor, appLoadRequest);
	}

	@Override
	public long getAppId() {
		// For example, an active customized app with id 1234 reports 1234; inactive, expired or
		// missing customization falls back to the resource-based parent id.
		return isCustomizedApp() ? getAppInfo().getCustomizedApp().getAppDbId() : getParentAppId();
	}

	@Override
	public boolean isTrialAndExpired() {
		if (isCustomizedApp()) {
			CustomizedApp customizedApp = getAppInfo().getCustomizedApp();
			// Reports trial-and-expired only when both hold; an expired paid app gives false here.
			return customizedApp == null || (customizedApp.isExpired() && customizedApp.isTrial());
		} else {
			return super.isTrialAndExpired();
		}
	}

	public long getParentAppId() {
		// Bypasses the override to reach the id read from app resources.
		return super.getAppId();
	}

	public boolean isCustomizedApp() {
		CustomizedAppInfo appInfo = getAppInfo();
		// Requires info, a customized app and the active flag, which includes not being expired.
		return appInfo != null && appInfo.getCustomizedApp() != null && appInfo.getCustomizedApp().isActive();
	}

}
