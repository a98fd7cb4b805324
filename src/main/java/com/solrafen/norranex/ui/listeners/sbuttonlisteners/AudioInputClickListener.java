/*
 * Handles a tap on an audio input. When the view already holds a recording, it offers Play, Record
 * and Clear in a dialog; otherwise it goes straight to recording. Recording first asks for the
 * record-audio and wake-lock permissions through RxPermissionDispatcher. It then launches a sound
 * recorder for result, using a request code from ActivityResultBus keyed by the control id, and
 * the recorder writes to a new file in app media storage. Playback hands the stored path to an
 * external viewer. The context must be both an Activity and an RxPermissionDispatcherActivity,
 * since both casts are made unchecked.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SAudioInputView;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class AudioInputClickListener implements Executor {

    private final Context context;
    private final AudioInput audioInput;
    private final SAudioInputView inputView;

    public AudioInputClickListener(Context context, AudioInput audioInput, SAudioInputView inputView) {
        this.context = context;
        this.audioInput = audioInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        final SAudioValue value = inputView.getValue();
        // A null or empty value skips the menu, because Play and Clear only apply to an existing
        // recording.
        if (value != null && !value.isEmpty()) {
            String[] itemsArray = {
                    Utils.getLocalString("playButton", "Play"),
                    Utils.getLocalString("recordButton", "Record"),
                    Utils.getLocalString("clearButton", "Clear") };

            final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cases follow the order of itemsArray. The value played is the one captured
                    // when the dialog was built, even if the view changes while the dialog is
                    // open.
                    switch (which) {
                        case 0:
                            startPlaying(value);
                            break;
                        case 1:
                           startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setItems(itemsArray , dialogOnClickListener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            startRecord();
        }
    }

    private void clear() {
        // Clearing puts a fresh value for the same control, marked empty, into the view instead of
        // changing the old value.
        SAudioValue value = new SAudioValue(audioInput.getControlId());
        value.setEmpty(true);
        inputView.setValue(value);
    }

    private void startPlaying(final SAudioValue value) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = FileUtils.convertUriForFileProvider(context, new File(value.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "audio/*");
        Activity context = (Activity) this.context;
        // resolveActivity returns null when no installed app handles an audio VIEW intent. In that
        // case the user gets a toast and startActivity is never called.
        if (intent.resolveActivity(this.context.getPackageManager())!= null) {
            context.startActivity(intent);
        } else {
            Timber.e("No audio players found on device");
            Toast.makeText(this.context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context).requestReport(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK).subscribe(permissionsReport -> {
                    // If either permission is missing from the manifest, requesting it can never
                    // succeed, so only an error toast is shown.
                    if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return;
                  }
                    if (permissionsReport.isAllPermissionsGranted()) {
                        startIntent();
                    } else {
                        // Only the audio permission decides whether the rationale dialog appears.
                        // When the system says no rationale is due, the denial ends silently.
                        if (RxPermissionDispatcher.
                                        shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO)) {
                            doShowRationale();
                        }
                    }
                }
        );
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

    private void startIntent() {
        Intent intent = getSoundRecorderIntent();
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle bundle = new SBundle(audioInput.getControlId());
            // The bundle carrying the control id is registered with ActivityResultBus, and the
            // returned code ties the recorder's result back to this input.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            Activity context = (Activity) this.context;
            context.startActivityForResult(intent, requestCode);
        } else {
            Timber.e("No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private Intent getSoundRecorderIntent() {
        // The file is named by the current time in milliseconds plus .mp4, for example
        // 1234567890123.mp4, so each recording gets a new file.
        Uri fileUri = Uri.fromFile(InternalStorageProvider.getInstance().getAppStorage().
                media().newFile(System.currentTimeMillis() + ".mp4"));
        return new SoundRecorderIntentBuilder(context)
                .setMaxDuration(audioInput.getMaxDuration())
                .setQuality(audioInput.getRecordQuality().ordinal())
                .setFile(fileUri)
                .build();
    }

}
