/*
 * Handles a notification action for an app id. When the id is 0 or equals the configured app DB
 * id, it finishes the given activity and starts the app's launch intent, reordered to the front.
 * Any failure shows an error dialog, and other ids do nothing.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.utils.Utils;

public class NotificationActionHandlerImpl  {

    public void handle(final Activity exitingActivity, final long appId,  final  String appType) {
        // An appId of 0 means the current app.
        boolean isSameApp = appId == 0;

        if (!isSameApp) {
            // The long id is cast to int before comparing, and a missing config counts as a
            // different app.
            isSameApp = NorranexApplication.getConfig() != null && NorranexApplication.getConfig().getAppDbId() == (int) appId;
        }

        if (isSameApp) {
            try {
                Context applicationContext = exitingActivity.getApplicationContext();

                final PackageManager manager = exitingActivity.getPackageManager();
                Intent launchIntent = manager.getLaunchIntentForPackage(applicationContext.getPackageName());
                if (launchIntent == null) {
                    // A missing launch intent is handled by the same error dialog as any other
                    // failure.
                    throw new PackageManager.NameNotFoundException();
                }
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                exitingActivity.finish();
                exitingActivity.startActivity(launchIntent);
            } catch (Exception e) {
                // Tapping OK on the error dialog also finishes the activity.
                new AlertDialog.Builder(exitingActivity)
                        .setMessage(Utils.getLocalString("cannotOpenTheApp", "Cannot open the app"))
                        .setPositiveButton(Utils.getLocalString("OkButton", "Ok"), (dialogInterface, i) -> exitingActivity.finish())
                        .setTitle(Utils.getLocalString("error", "Error"))
                        .create()
                        .show();
            }
        }
    }

}
