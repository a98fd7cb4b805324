/*
 * Builds and shows one notification per push payload, step by step: reject a message without text,
 * copy every data entry into the launch intent's extras, wrap that in a PendingIntent, load the
 * optional picture on the calling thread, build and show the notification, and for a new-version
 * message post a sticky event on the default EventBus. The return value tells whether a
 * notification was shown.
 */
package com.solrafen.norranex.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.gcm.NorranexNotification;
import com.solrafen.norranex.gcm.NotificationChannelType;
import com.solrafen.norranex.gcm.NotificationHelper;
import com.solrafen.norranex.presentation.StartActivity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Turns the data of a push message into a notification. The data holds "message" (required),
 * optional "title" and "image" (a picture URL); a message of "type" "newVersion" also names the
 * app ("appDbId", "appBranch", "appName") whose new version the main screen offers to load.
 * Tapping the notification opens the app at StartActivity with the message's data as extras.
 */
public class PushMessageHandler {

    private static final String TYPE_NEW_VERSION = "newVersion";

    /**
     * Runs on the messaging service's worker thread, so the picture is loaded in place. Returns
     * false for a message without text.
     */
    public static boolean processMessage(Context context, Map<String, String> data) {
        String message = data.get("message");
        if (StringUtils.isEmpty(message)) {
            return false;
        }
        boolean isNewVersion = TYPE_NEW_VERSION.equals(data.get("type"));

        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses a
        // StartActivity already in the task and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every key, including type and the app fields, goes in as a string extra, so the launched
        // screen reads them by the same names.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // A request code from the current time keeps each notification's PendingIntent distinct,
        // so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one; the cast keeps
        // only the low 32 bits of the time, and FLAG_IMMUTABLE stops the extras being changed when
        // the intent is sent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap image = null;
        String imageUrl = data.get("image");
        if (StringUtils.isNotBlank(imageUrl)) {
            // A failed download is only logged; the notification is still shown, without a
            // picture.
            try {
                image = NotificationHelper.loadNormalImage(context, imageUrl);
            } catch (Exception e) {
                Timber.e(e, "Cannot load the push image %s", imageUrl);
            }
        }

        // A new-version message uses the service channel's fixed id, which the main screen
        // cancels once it shows its update dialog.
        NorranexNotification notification = new NorranexNotification.Builder(context,
                isNewVersion ? NotificationChannelType.SERVICE : NotificationChannelType.PUSH)
                .setTitle(data.get("title"))
                .setMessage(message)
                .setCustomImage(image)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // When the builder gives null, nothing is shown and no new-version event is posted.
        if (notification == null) {
            return false;
        }
        notification.show(context);
        // Posted once the notification is up, so the main screen's dialog finds it to cancel.
        if (isNewVersion) {
            // Missing or non-numeric ids become 0 through NumberUtils; the event is sticky, so a
            // screen that subscribes later still receives it.
            EventBus.getDefault().postSticky(new BusMessages.NewVersionAppEvent(NumberUtils.toLong(data.get("appDbId")),
                    NumberUtils.toInt(data.get("appBranch")), data.get("appName")));
        }
        return true;
    }
}
