/*
 * Registers the device for push notifications with the app's processor server. start enables
 * Firebase auto-init and enqueues a job carrying the app GUID, user ID and app state. onHandleWork
 * checks those extras, obtains a Firebase token for the configured sender ID, and posts it with
 * device details as a form request. Any exception while fetching or sending turns auto-init off
 * and deletes the token through unregister.
 */
package com.solrafen.norranex.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class RegistrationIntentService extends JobIntentService {


    public RegistrationIntentService() {
        super();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Timber.d("GCM start registration");

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Timber.e("extras is null");
            return;
        }

        String appGuid = extras.getString("appGuid", null);
        String userId = extras.getString("userId", null);
        String appState = extras.getString("appState", null);

        // The app GUID must be non-empty, while the user ID and app state only need to be present,
        // so empty strings pass for those two.
        if (StringUtils.isEmpty(appGuid)) {
            Timber.e("Unable to register for GCM without appGuid");
            return;
        }

        if (userId == null) {
            Timber.e("Unable to register for GCM without userId");
            return;
        }

        if (appState == null) {
            Timber.e("Unable to register for GCM without appState");
            return;
        }

        final String senderId = getString(R.string.gcm_defaultSenderId);
        try {
            // This token call blocks, which JobIntentService allows because it runs onHandleWork
            // on a background thread.
            String token = FirebaseInstanceId.getInstance().getToken(senderId, FirebaseMessaging.INSTANCE_ID_SCOPE);

            Timber.d("Refreshed token: %s", token);

            sendRegistrationToServer(token, appGuid, userId, appState);
        } catch (Exception e) {
            Timber.e(e, "Failed to complete token refresh");
            unregister(this, senderId);
        }
    }

    private void sendRegistrationToServer(final String token, String appId, String userId, String appState) throws IOException {
        String deviceId = Utils.getDeviceId();

        String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        String packageName = getPackageName();

        Timber.i("On register notification (new API): appId=" + packageName + ", deviceId=" + deviceId);

        // The appId parameter holds the app GUID and is sent as appGUID, while the appId form
        // field gets the package name.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("cmd", "registerForNotification")
                .add("appId", packageName)
                .add("userId", String.valueOf(userId))
                .add("deviceId", deviceId)
                .add("deviceToken", token)
                .add("platform", Integer.toString(2))
                .add("appGUID", appId)
                .add("tokenEmittingSystem", FirebaseMessaging.INSTANCE_ID_SCOPE)
                .add("appState", appState);


        FormBody formBody = formBuilder.build();

        HttpUrl httpUrl = HttpUrl.parse(processorUrl);
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.post(formBody).url(httpUrl);
        Request request = requestBuilder.build();
        Timber.d("--> " + System.currentTimeMillis() + formBodyToString(formBody));
        // The call runs synchronously. Only an exception it throws reaches the catch in
        // onHandleWork, because the response status is not inspected and the response is just
        // closed.
        Response response = httpClient.newCall(request).execute();
        if (null != response) {
            response.close();
        }
    }

    public static void unregister(final Context context, final String senderId) {
        Timber.d("Unregister notifications from " + senderId);
        // Auto-init is turned off first so Firebase does not create a new token on its own after
        // the deletion. The blocking delete then runs on a new thread, and its errors are only
        // logged.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteToken(senderId, FirebaseMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                Timber.e(e);
            }
        }).start();
    }

    public static void start(final Context context, String appId, String userId, String appState) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("appGuid", appId);
        intent.putExtra("appState", appState);
        intent.putExtra("userId", userId);

        // 1026 is the job ID; JobIntentService expects the same ID on every enqueue for this
        // service class.
        enqueueWork(context, RegistrationIntentService.class, 1026, intent);
    }

    /**
     * Builds a debug string of the already-encoded pairs joined by ampersands, such as
     * cmd=registerForNotification&appId=...; it is used only for the request log.
     */
    private String formBodyToString(FormBody formBody) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formBody.size(); i++) {
            sb.append(i > 0 ? "&" : "");
            sb.append(formBody.encodedName(i));
            sb.append("=");
            sb.append(formBody.encodedValue(i));
        }
        return sb.toString();
    }

}
