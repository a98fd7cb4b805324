/*
 * Builds intents that start StartActivity as the root of a fresh task and carry the app load
 * request. The restart intent takes its request from the current module, while forceStart takes a
 * given context and request.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppRestarter;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.presentation.StartActivity;

public class LiveAppRestarter implements AppRestarter {

	@Override
	public Intent getRestartIntent(NorranexAppModule appModule) {
		// Uses the application context, since the restart can be built without an activity.
		Context context = NorranexApplication.getContext();
		Intent intent = new Intent(context, StartActivity.class);
		makeIntentForRestart(intent, appModule);
		return intent;
	}

	public void makeIntentForRestart(Intent intent, NorranexAppModule appModule) {
		// NEW_TASK with CLEAR_TASK removes the existing back stack, so StartActivity becomes the
		// only activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Carries the current load request, so the restart reloads the same app and branch.
		AppLoadRequest.putExtra(intent, appModule.getAppLoadRequest());
	}

	@Override
	public Intent forceStart(Context context, AppLoadRequest loadRequest) {
		// Sets the same flags directly rather than through makeIntentForRestart, because it has no
		// module to take the request from.
		Intent intent = new Intent(context, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		AppLoadRequest.putExtra(intent, loadRequest);
		return intent;
	}
}
