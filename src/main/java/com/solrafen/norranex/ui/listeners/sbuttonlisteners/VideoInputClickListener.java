/*
 * Handles taps on a video input. With no recorded value it goes straight to recording; otherwise
 * it offers a menu to play, record again or clear. Recording first requests the camera permission
 * through the permission dispatcher, then launches the system video capture activity with a
 * request code generated for this control. Playback hands the stored path to any installed app
 * that can view video. The context must be both an Activity and an RxPermissionDispatcherActivity,
 * because it is cast to each.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SVideoInputView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class VideoInputClickListener implements Executor {
    private final Context context;
    private final VideoInput videoInput;
    private final SVideoInputView inputView;

    public VideoInputClickListener(Context context, final VideoInput videoInput, final SVideoInputView inputView) {
        this.context = context;
        this.videoInput = videoInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        final SValue videoValue = inputView.getValue();
        // A null or empty value means nothing has been recorded yet, so the choice menu is
        // skipped.
        if (videoValue == null || videoValue.isEmpty()) {
            startRecord();
        } else {
            edit();
        }
    }

    protected void edit() {
        final String[] items = {Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear")};
        final DialogInterface.OnClickListener itemsOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The which argument is an index into items, so the cases must follow that array's
                // order: 0 plays, 1 records and 2 clears.
                switch (which) {
                    case 0:
                        startPlaying();
                        break;

                    case 1:
                        startRecord();
                        break;

                    case 2:
                        inputView.clear();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, itemsOnClickListener).setCancelable(true)
               .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                                  new DialogInterface.OnClickListener() {

                                      public void onClick(DialogInterface dialog, int id) {
                                          dialog.cancel();
                                      }
                                  });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startPlaying() {
        Activity actualContext = (Activity) context;

        final SVideoValue value = inputView.getValue();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String videoPath = value.getPath();
        Uri localUri = Uri.parse(videoPath);
        Uri videoUri;
        // A path with no URI scheme, such as /storage/clip.mp4, is treated as a local file and
        // exposed through the file provider, with read access granted to the player. A path that
        // has a scheme, such as a content URI, is used as it is.
        if (StringUtils.isEmpty(localUri.getScheme())) {
            videoUri = FileUtils.convertUriForFileProvider(context, new File(videoPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            videoUri = localUri;
        }

        intent.setDataAndType(videoUri, "video/*");

        // Without a matching activity, startActivity would throw ActivityNotFoundException, so the
        // missing player is logged and shown in a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            actualContext.startActivity(intent);
        } else {
            Timber.e("No video players found on device");
            Toast.makeText(context, "No video players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.CAMERA)
                              .subscribe(permissionResult -> {
                                  // A permission absent from the manifest shows an error toast. A
                                  // denial shows the rationale dialog only when the system advises
                                  // it and otherwise does nothing.
                                  if (!permissionResult.isContainsInManifest()) {
                                      Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                                  } else {
                                      if (permissionResult.isGranted()) {
                                          startIntent();
                                      } else {
                                          if (RxPermissionDispatcher.shouldShowRequestPermissionRationale(
                                                  (Activity) context, Manifest.permission.CAMERA)) {
                                              doShowRationale();
                                          }
                                      }
                                  }
                              });
    }

    private void startIntent() {
        Activity context = (Activity) this.context;
        String controlId = videoInput.getControlId();

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The duration limit is set only for a positive maximum, so zero or a negative value
        // leaves the capture app's default in place.
        if (videoInput.getMaxDuration() > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
        }
        // The quality extra is the ordinal of the record-quality enum, so that enum's declaration
        // order decides the value sent.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());

        // ActivityResultBus generates the request code from a bundle that holds this control's id.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));

        context.startActivityForResult(intent, requestCode);
    }

    private void doShowRationale() {
        // The explanation has a localized settings button and a localized cancel button, but its
        // message is fixed English text.
        PermissionDialog.Builder.withContext(context).setMessage("Camera permission is needed to record video")
                                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                                .build().showExplanation();
    }
}
