/*
 * Fills Crashlytics custom keys and the user id from the module, the load request and the
 * customized app info, so crash reports show which user, app and branch were running. Nested data
 * is added only when present, and the branch label is always set last.
 */
package com.solrafen.norranex.application.live;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.CrashReportDataMaker;
import com.solrafen.norranex.application.configloader.AppVariant;
import com.solrafen.norranex.config.UserLoginInfo;

public class CustomizableCrashReportDataMaker implements CrashReportDataMaker {

	private final CustomizedAppModule appModule;
	private final AppLoadRequest appLoadRequest;
	/**
	 * May be null; it is the app info captured when the loader created this object, not read again
	 * in make.
	 */
	private final CustomizedAppInfo customizedAppInfo;

	public CustomizableCrashReportDataMaker(CustomizedAppModule appModule, AppLoadRequest appLoadRequest, CustomizedAppInfo customizedAppInfo) {
		this.appModule = appModule;
		this.appLoadRequest = appLoadRequest;
		this.customizedAppInfo = customizedAppInfo;
	}

	@Override
	public void make() {
		// The credentials provider must return a user here, since its fields are read without a
		// null check.
		UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
		String email = userInfo.getEmail();
		String name = userInfo.getName();
		// The numeric ID is turned into a string because setUserId takes a string.
		String userId = String.valueOf(userInfo.getID());

		FirebaseCrashlytics.getInstance().setCustomKey("AppId", appModule.getAppId());
		FirebaseCrashlytics.getInstance().setCustomKey("isCustomizedApp", appModule.isCustomizedApp());

		FirebaseCrashlytics.getInstance().setUserId(userId);
		FirebaseCrashlytics.getInstance().setCustomKey("userEmail", email);
		FirebaseCrashlytics.getInstance().setCustomKey("userName", name);

		// Without app info only the basic and user keys and the branch are reported.
		if (customizedAppInfo != null) {
			FirebaseCrashlytics.getInstance().setCustomKey("TemplateVersion", customizedAppInfo.getVersion());
			FirebaseCrashlytics.getInstance().setCustomKey("iTunesVersion", customizedAppInfo.getITunesVersion());

			CustomizedApp customizedApp = customizedAppInfo.getCustomizedApp();
			if (customizedApp != null) {
				// String.valueOf makes null values such as a missing expiration date or user type
				// show up as the text "null".
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedAppDbId", String.valueOf(customizedApp.getAppDbId()));
				// This reports the combined active flag, so an expired app shows false here even
				// if the server marked it active.
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedIsActive", String.valueOf(customizedApp.isActive()));
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedIsExpired", String.valueOf(customizedApp.isExpired()));
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedIsOwner", String.valueOf(customizedApp.isOwner()));
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedIsTrial", String.valueOf(customizedApp.isTrial()));
				FirebaseCrashlytics.getInstance().setCustomKey("CustomizedExpirationDate", String.valueOf(customizedApp.getExpirationDate()));
				FirebaseCrashlytics.getInstance().setCustomKey("UserType", String.valueOf(customizedApp.getUserType()));

				// Each variant is optional, so its version key is written only when the server
				// sent that variant.
				AppVariant developmentApp = customizedApp.getDevelopmentApp();
				if (developmentApp != null) {
					FirebaseCrashlytics.getInstance().setCustomKey("DevelopmentAppVersion", String.valueOf(developmentApp.getVersion()));
				}
				AppVariant productionApp = customizedApp.getProductionApp();
				if (productionApp != null) {
					FirebaseCrashlytics.getInstance().setCustomKey("ProductionAppVersion", String.valueOf(productionApp.getVersion()));
				}
			}
		}

		// Any branch other than 2, including development (0), is labelled "Development".
		String branchName = appLoadRequest.getBranch() == 2 ? "Production" : "Development";
		FirebaseCrashlytics.getInstance().setCustomKey("Branch", branchName);
	}
}
