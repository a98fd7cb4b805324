/*
 * Supplies the live app's pieces to the base module: the app id read from resources, the built-in
 * version name and the live helpers. The app id is looked up lazily once and then reused. The
 * processor URL provider is built once in the constructor, while the action bar, exit,
 * notification and restart helpers are new on each call.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.AbstractAppModule;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.AppInfo;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppRestarter;
import com.solrafen.norranex.application.DefaultActionBarPresenter;
import com.solrafen.norranex.application.ExitAppBehaviour;
import com.solrafen.norranex.application.NotificationSupport;
import com.solrafen.norranex.application.ProcessorUrlProvider;
import com.solrafen.norranex.application.UserCredentialsProvider;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;

public class LiveAppModule<T extends AppInfo> extends AbstractAppModule<T> {

	/**
	 * Lock used only for the one-time app id lookup.
	 */
	private final Object appIdLocker = new Object();
	/**
	 * Stays null until the first getAppId call, then holds the resource value.
	 */
	private Long appId;
	private final ProcessorUrlProvider processorUrlProvider;

	public LiveAppModule(Context applicationContext, NewNorranexRequestor requestor, AppLoadRequest appLoadRequest) {
		super(applicationContext, requestor, appLoadRequest);
		processorUrlProvider = createProcessorUrlProvider();
	}

	@Override
	public long getAppId() {
		// The check outside the lock avoids locking after the first call, and the check inside
		// stops two threads from both reading the resource.
		if (appId == null) {
			synchronized (appIdLocker) {
				if (appId == null) {
					// Widens the integer resource to long for the long-based app id.
					appId = (long) getApplicationContext().getResources().getInteger(R.integer.appDbId);
				}
			}
		}
		return appId;
	}

	@Override
	public ActionBarPresenter getActionBarPresenter() {
		return new DefaultActionBarPresenter();
	}

	@Override
	public ExitAppBehaviour getExitBehaviour() {
		return new LiveExitBehaviour();
	}

	@Override
	public ProcessorUrlProvider getProcessorUrlProvider() {
		return processorUrlProvider;
	}

	@Override
	public NotificationSupport getNotificationSupport() {
		return new LiveNotificationSupport();
	}

	@Override
	public AppRestarter getAppRestarter() {
		return new LiveAppRestarter();
	}

	@Override
	protected UserCredentialsProvider createCredentialsProvider() {
		return new LiveAppCredentialsProvider();
	}

	private ProcessorUrlProvider createProcessorUrlProvider() {
		return new LiveProcessorUrlProvider();
	}

	public String getVersionName() {
		// Compared with the store version in the loader's update check, so it must match the
		// released version name.
		return "1.0.5";
	}

	@Override
	public boolean isTrialAndExpired() {
		// Plain live apps are never treated as expired trials.
		return false;
	}

	@Override
	public boolean shouldReloadAfterLoginChange(UserLoginInfo userInfo) {
		// Every login change causes a reload, regardless of the user info passed in.
		return true;
	}
}
