/*
 * Reacts to a connectivity broadcast. When Utils.isConnected reports online, it starts
 * OfflineSubmitService with the service's offline-submit action.
 */
package com.solrafen.norranex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.service.OfflineSubmitService;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

/**
 * When the app is online again (network back, or offline mode turned off), sends the form
 * submissions kept while it was offline.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Going offline only logs; nothing is queued or cancelled here.
        if (!Utils.isConnected()) {
            Timber.i("Connectivity changed: offline");
            return;
        }
        Timber.i("Connectivity changed: online, sending pending submissions");
        Intent submitServiceIntent = new Intent(context, OfflineSubmitService.class);
        submitServiceIntent.setAction(OfflineSubmitService.getOfflineSubmitIntentAction(context));
        context.startService(submitServiceIntent);
    }
}
