/*
 * getRestartIntent works from the current module, while forceStart works from a context and an
 * explicit load request.
 */
package com.solrafen.norranex.application;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the intents that start the app loading again.
 */
public interface AppRestarter {

    Intent getRestartIntent(NorranexAppModule appModule);

    Intent forceStart(Context context, AppLoadRequest loadRequest);
}
