/*
 * Holds the channel and ID logic used when notifications are built. getActiveChannelID returns a
 * channel ID and, on first use, creates and registers the channel through the builder methods
 * below. getNotificationId picks the numeric ID for each channel type. loadNormalImage fetches a
 * small bitmap with Glide.
 */
package com.solrafen.norranex.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;

import com.bumptech.glide.Glide;
import com.norranex.work_order_invoice.R;

import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class NotificationHelper {

    /**
     * Get active notification channel.
     *
     * @param context            Android context
     * @param notificationChannel notification channel type
     * @return channelId
     */
    static String getActiveChannelID(Context context, NotificationChannelType notificationChannel) {
        // This method uses NotificationChannel APIs, so it must only run on Android O or later;
        // NorranexNotification checks isNotificationChannelSupported before calling it.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mNotificationChannel;
        String channelId = notificationChannel.getValue();
        // An already registered channel is reused as is, so later changes to the channel builders
        // below do not reach channels that already exist on a device.
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        Timber.d("Create new channel = %s", channelId);
        switch (notificationChannel) {
            case OFFLINE_SUBMIT:
                mNotificationChannel = getOfflineSubmitChannel(context);
                break;
            case SERVICE:
                mNotificationChannel = getServiceChannel(context);
                break;
            case PUSH:
                mNotificationChannel = getPushChannel(context);
                break;
            // Reminder, reports and default all fall through to the default channel builder, which
            // registers under the default ID. The default ID is then returned for them, so a
            // reminder or reports channel is never created by this method.
            default:
                mNotificationChannel = getDefaultChannel(context);
                channelId = mNotificationChannel.getId();
        }
        notificationManager.createNotificationChannel(mNotificationChannel);
        return channelId;
    }

    static NotificationChannel getPushChannel(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(NotificationChannelType.PUSH.getValue(),
                context.getResources().getString(R.string.push_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        // Push notifications show an app badge and hide their contents on a secure lock screen.
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return notificationChannel;
    }

    static NotificationChannel getDefaultChannel(Context context) {
        return new NotificationChannel(NotificationChannelType.DEFAULT.getValue(),
                context.getResources().getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
    }

    static NotificationChannel getOfflineSubmitChannel(Context context) {
        return new NotificationChannel(NotificationChannelType.OFFLINE_SUBMIT.getValue(),
                context.getResources().getString(R.string.offline_submit_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The service channel is the only one below high importance.
     */
    static NotificationChannel getServiceChannel(Context context) {
        return new NotificationChannel(NotificationChannelType.SERVICE.getValue(),
                context.getResources().getString(R.string.service_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    static int getNotificationId(Context context, NotificationChannelType notificationChannel) {
        switch (notificationChannel) {
            case OFFLINE_SUBMIT:
                // These two types have constant IDs, unlike every other type, which takes its ID
                // from NotificationIdGenerator.
                return 101;
            case SERVICE:
                return 100;
            default:
                return NotificationIdGenerator.nextID(context);
        }
    }


    public static boolean isNotificationChannelSupported() {
        // Notification channels were introduced in Android O (API 26).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static Bitmap loadNormalImage(Context context, String imageUrl) throws ExecutionException, InterruptedException {
        // The target size is 64 dp converted to pixels for the current screen density, so at
        // density 2.0 it is 128 px square.
        int dpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                context.getResources().getDisplayMetrics());
        // get() blocks the calling thread until Glide finishes, and load or interrupt failures
        // surface as the declared exceptions.
        return Glide.with(context.getApplicationContext()).asBitmap().load(imageUrl).submit(dpToPx, dpToPx).get();
    }
}
