/*
 * Wraps a built compat notification together with its numeric ID so it can be shown and later
 * cancelled. The nested Builder collects the message, title, icon, actions and other options.
 * build() then creates a channel-aware compat builder, applies either a custom layout or the
 * standard title/text layout, sets a priority on versions before Android O, and asks
 * NotificationHelper for the ID. show and cancel share the isShown flag, so repeated show calls
 * post nothing until cancel resets it.
 */
package com.solrafen.norranex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norranex.work_order_invoice.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class NorranexNotification {

    private NotificationCompat.Builder mBuilder;
    private int notificationID;
    /**
     * This flag is set only after the manager actually posts the notification, and it is cleared
     * by cancel.
     */
    private boolean isShown = false;

    private NorranexNotification(NotificationCompat.Builder notification, int notificationID) {
        this.mBuilder = notification;
        this.notificationID = notificationID;
    }

    public void show(Context context) {
        Timber.d("Show notification");
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Repeat calls are ignored while the notification is shown, so it is posted at most once
        // per show/cancel cycle.
        if (isShown) {
            return;
        }
        // Without a manager nothing is posted and isShown stays false, so a later call can try
        // again.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notificationID, mBuilder.build());//generate notification
            isShown = true;
        }
    }

    public void cancel(Context context) {
        Timber.d("Cancel notification");
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {// hide notification
            mNotifyMgr.cancel(notificationID);
        }
        // The flag is cleared even when no manager was found, which lets show post the
        // notification again.
        isShown = false;
    }

    public boolean isShown() {
        return isShown;
    }

    /**
     * Each fluent setter returns the same builder; the context and channel type are fixed at
     * construction.
     */
    public static class Builder {
        private String title = null;
        private String message = null;
        private Uri sound = null;
        boolean isAutoCancel = false;
        boolean isShowWhen = false;
        private final NotificationChannelType channelType;
        private boolean isOngoing;
        boolean showIndeterminateProgress = false;
        private int smallIconId = R.drawable.notification_icon;
        private PendingIntent contentIntent = null;
        private Bitmap customImage;
        private final Context context;
        /**
         * Actions are added to the notification in the order they were added here.
         */
        public ArrayList<NotificationCompat.Action> notificationActions = new ArrayList<>();
        private int accentColor = 0;
        /**
         * Default sound and vibration are applied through setDefaults when the notification is
         * built.
         */
        private int notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        public Builder(Context context, NotificationChannelType channelType) {
            this.context = context;
            this.channelType = channelType;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            isOngoing = ongoing;
            return this;
        }

        public Builder showIndeterminateProgress() {
            this.showIndeterminateProgress = true;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.isAutoCancel = autoCancel;
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            notificationActions.add(action);
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public Builder setSmallIconId(int smallIconId) {
            this.smallIconId = smallIconId;
            return this;
        }

        public Builder setCustomImage(Bitmap image) {
            this.customImage = image;
            return this;
        }

        public NorranexNotification build() {
            // Returns null when there is no context or the message is null or empty, so callers
            // must check the result before showing it.
            if (context == null || StringUtils.isEmpty(message)) {
                return null;
            }

            NotificationCompat.Builder notificationBuilder = createNotificationBuilder(context, channelType);
            // The timestamp is the build time, not the show time, and it is displayed only if
            // isShowWhen is set.
            notificationBuilder.setSmallIcon(smallIconId)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(isAutoCancel)
                    .setDefaults(notificationDefaults)
                    .setShowWhen(isShowWhen)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
            ;
            if (isOngoing) {
                notificationBuilder.setOngoing(true);
            }

            // Without an explicit sound, an android.resource URI is used that points at the raw
            // resource named notification in the app's own package.
            if (sound != null) {
                notificationBuilder.setSound(sound);
            } else {
                notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification"));
            }

            if (showIndeterminateProgress) {
                notificationBuilder.setProgress(0, 0, true); // only for progress notifications
            }

            for (NotificationCompat.Action action : notificationActions) {
                notificationBuilder.addAction(action);
            }

            // A null title switches to the custom layout: the message goes into its text view, and
            // the image view is made visible only when an image was supplied. With a title, the
            // standard content title, text and large icon are used instead.
            if (title == null) {
                RemoteViews carouselView = new RemoteViews(context.getPackageName(),
                        R.layout.notification_view_normal);
                carouselView.setTextViewText(R.id.notification_msg, message);

                if (customImage != null) {
                    carouselView.setImageViewBitmap(R.id.notification_img, customImage);
                    carouselView.setViewVisibility(R.id.notification_img, View.VISIBLE);
                }
                notificationBuilder.setCustomContentView(carouselView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            } else {
                notificationBuilder.setContentTitle(title)
                        .setLargeIcon(customImage)
                        .setContentText(message);
            }

            // Priority is set only before Android O, where channels do not exist. Each of the six
            // channel types currently gets high priority, so a new type must be added here to get
            // it too.
            if (!NotificationHelper.isNotificationChannelSupported()) {
                switch (channelType) {
                    case PUSH:
                    case REMINDER:
                    case REPORTS:
                    case SERVICE:
                    case OFFLINE_SUBMIT:
                    case DEFAULT:
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                }
            }
            // Offline-submit and service notifications reuse one ID per type, so posting a new one
            // replaces the one already shown.
            int notificationId = NotificationHelper.getNotificationId(context, channelType);
            return new NorranexNotification(notificationBuilder, notificationId);
        }

        private NotificationCompat.Builder createNotificationBuilder(Context context, NotificationChannelType notificationChannel) {
            NotificationCompat.Builder builder;
            // On Android O and later the builder is bound to a channel ID, and the channel is
            // created if needed; older versions use the deprecated constructor without a channel.
            if (NotificationHelper.isNotificationChannelSupported()) {
                String channelId = NotificationHelper.getActiveChannelID(context, notificationChannel);
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                //noinspection deprecation
                builder = new NotificationCompat.Builder(context);
            }
            return builder;
        }
    }

}
