/*
 * Lets a user fill an audio field on a PDF form. When the field already has a value, a dialog
 * offers to play it, record a new one or clear it; otherwise recording starts at once. Recording
 * first asks for microphone and wake-lock permissions. It then launches a recorder activity under
 * a request code from ActivityResultBus, built from the parent control id and field id. The result
 * arrives in setExternalValue, which passes a non-empty path through
 * PdfViewer.coverNotUploadedLink and reports it to the field listener. The Context is cast to both
 * Activity and RxPermissionDispatcherActivity, so it must be both.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetAudioValueAction extends SetValueFromActivityAction {

    /**
     * Same Context that is handed to the superclass; the playback and recording paths cast it to
     * Activity and RxPermissionDispatcherActivity.
     */
    private Context context;

    public SetAudioValueAction(Context context, String parentControlId, String name, PdfField itemOptions) {
        super(context, name, itemOptions, parentControlId);
        this.context = context;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_mic_black_48dp;
    }

    @Override
    public void setExternalValue(Object values) {
        // The cast has no null check, so the caller must pass a String. An empty string skips the
        // link conversion and is reported as is, which is how clear() empties the field.
        String value = (String) values;
        if (!value.isEmpty()) {
            value = PdfViewer.coverNotUploadedLink(value);
        }
        notifyValueChanged(value);
    }

    @Override
    public void run() {
        super.run();
        String value = getItemOptions().value;
        // The chooser appears only for a non-null, non-empty value; a null or empty value falls
        // through to recording directly.
        if (value != null && !value.isEmpty()) {
            // Order matters: the click handler maps index 0 to play, 1 to record and 2 to clear,
            // so reordering these labels means changing the switch too.
            final String[] items = {Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear")};
            DialogInterface.OnClickListener itemsClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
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
                    .setItems(items, itemsClick)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog chooser = builder.create();
            chooser.show();
            // Returning here keeps recording from starting while the chooser is open; recording
            // then starts only if the user picks it.
            return;
        }

        startRecord();
    }

    private void startPlaying(String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Every "%%" pair is removed before parsing, so a stored "a%%b.mp4" is played as "ab.mp4".
        link = link.replaceAll("%%", "");
        Uri uri = Uri.parse(link);
        // A value with no scheme, such as a bare path, is treated as a local file and exposed as a
        // FileProvider URI with a read grant so the external player can open it. Values that have
        // a scheme are used unchanged.
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = FileUtils.convertUriForFileProvider(context, new File(link));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "audio/*");
        Activity activity = (Activity) context;
        // resolveActivity returns null when no installed app handles ACTION_VIEW for audio, so the
        // check avoids an ActivityNotFoundException from startActivity.
        ComponentName cn = intent.resolveActivity(context.getPackageManager());
        if (cn != null) {
            activity.startActivity(intent);
        } else {
            Timber.e("No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void clear() {
        setExternalValue("");
    }

    private void startRecord() {
        // Both permissions go in one request, and the report covers three cases: a permission
        // absent from the manifest, all granted, or denied with a rationale due. A denial with no
        // rationale due does nothing.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK)
                .subscribe(permissionsReport -> {
                    if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissionsReport.isAllPermissionsGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO)) {
                        doShowRationale();
                    }
                });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    private void startIntent() {
        // The file name is the current time in milliseconds plus ".mp4", e.g. "1234567890123.mp4"
        // in the app's media storage.
        Uri outputUri = Uri.fromFile(InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(System.currentTimeMillis() + ".mp4"));

        final Intent intent = new SoundRecorderIntentBuilder(context)
                .setFile(outputUri)
                .build();

        // A null intent from the builder and an intent no app can handle both end here with a
        // short toast and no launch.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            Timber.e("No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device", Toast.LENGTH_SHORT).show();
            return;
        }

        PdfField itemOptions = getItemOptions();
        intent.putExtra("fieldId", itemOptions.fieldId);
        // The current value is passed under "image_uri" only when it has non-whitespace text.
        if (StringUtils.isNotBlank(itemOptions.value)) {
            intent.putExtra("image_uri", itemOptions.value);
        }

        // The bundle holds the parent control id, result type "audio" and field id, and is filled
        // before the request code is generated from it.
        SBundle sBundle = new SBundle(getParentControlId());
        sBundle.getBundle().putString("activityResultType", "audio");
        sBundle.getBundle().putInt("fieldId", itemOptions.fieldId);

        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        getActivityStarter().startActivityForResult(intent, requestId);

    }
}
