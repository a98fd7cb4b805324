/*
 * Handles Firebase Cloud Messaging callbacks. Incoming data payloads go to PushMessageHandler, and
 * a new device token triggers re-registration through the app module's notification support. Send
 * errors and unhandled messages are only logged.
 */
package com.solrafen.norranex.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.gcm.messages.PushMessageHandler;

import java.util.Map;

import timber.log.Timber;

public class NorranexFirebaseListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Timber.d("FCM Message Receiver called from: %s", message.getFrom());
        Map<String, String> data = message.getData();
        // processMessage returns false when it did not handle the data; the message is then logged
        // and dropped.
        if (!PushMessageHandler.processMessage(this, data)) {
            Timber.w("FCM message is not processed. data = %s", data);
        }
    }

    @Override
    public void onSendError(String message, Exception exception) {
        Timber.e("onRecoverableError: error = %s", message);
    }

    @Override
    public void onNewToken(String token) {
        Timber.i("onNewToken");
        Timber.d("New token = %s", token);
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        Config config = NorranexApplication.getConfig();
        // Registration is skipped when the app module or config is not yet available, so the new
        // token is only logged.
        if (appModule != null && config != null) {
            appModule.getNotificationSupport().register(getApplicationContext(), config.getAppId());
        }
    }
}
