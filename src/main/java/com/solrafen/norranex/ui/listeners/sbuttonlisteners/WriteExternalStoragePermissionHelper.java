/*
 * Runs a caller-supplied action once write access to external storage is granted. It uses the same
 * permission-dispatcher flow as the camera check in VideoInputClickListener. The context must be
 * both an Activity and an RxPermissionDispatcherActivity, because it is cast to each.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.Utils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class WriteExternalStoragePermissionHelper {

    /**
     * This one permission is shared by every call and is used both for the request and for the
     * rationale check.
     */
    private static String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static void doShowRationale(Context context) {
        PermissionDialog.Builder.withContext(context).setMessage("Storage permission is needed for opening file storage")
                                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                                .build().showExplanation();
    }

    /**
     * The action runs only on a granted result. A permission missing from the manifest gives an
     * error toast, and a denial shows the storage rationale only when the system advises it;
     * otherwise nothing happens and the action never runs.
     */
    public static void checkPermission(Context context, Runnable actionOnPermissionGranted) {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        rxPermissionDispatcher.requestPermissionResultEach(permission)
                              .subscribe(permissionResult -> {
                                  if (!permissionResult.isContainsInManifest()) {
                                      Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                                  } else {
                                      if (permissionResult.isGranted()) {
                                          actionOnPermissionGranted.run();
                                      } else {
                                          if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                                              doShowRationale(context);
                                          }
                                      }
                                  }
                              });
    }
}
