/*
 * Fills a PDF form field from a barcode or QR scan. The type chooses one of three forms: a link to
 * the scanned image, the decoded text, or a JSON value naming the image file and its subtype.
 * run() asks for camera and vibrate permissions. It then launches the scanner activity under a
 * request code from ActivityResultBus, built from the parent control id. The scan comes back as an
 * SCodeValue in setExternalValue, which turns it into a string and notifies the field listener.
 * The Context is cast to both Activity and RxPermissionDispatcherActivity.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCodeValue;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetBarCodeValueAction extends SetValueFromActivityAction {
    /**
     * These codes choose the icon and how setExternalValue formats the scan. Any other value gets
     * the image icon, and its value stays null.
     */
    public static final int LINK_TYPE = 1;
    public static final int DATA_TYPE = 2;
    public static final int IMAGE_TYPE = 3;


    private int type;

    public SetBarCodeValueAction(Context context, String parentControlId, String name, PdfField itemOptions, int type) {
        super(context, name, itemOptions, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        switch (type) {
            case LINK_TYPE:
                return R.drawable.barcode_link;
            case DATA_TYPE:
                return R.drawable.barcode_data;
            case IMAGE_TYPE:
            default:
                return R.drawable.barcode_image;
        }
    }

    @Override
    public void setExternalValue(Object value) {
        // Stays null for a type outside the three constants or when link parsing throws; null is
        // then what the listener receives.
        String stringValue = null;
        SCodeValue codeValue = (SCodeValue) value;
        switch (type) {
            case LINK_TYPE:
                try {
                    stringValue = PdfViewer.coverNotUploadedLink(Uri.parse(codeValue.getPath()).getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case IMAGE_TYPE:
                String path = codeValue.getPath();
                // The subtype follows the scan kind, not the action's type, so a QR scan and a
                // linear barcode give different subtypes for the same field.
                FieldType fieldType = codeValue.isQrCode() ? FieldType.QR_CODE_IMAGE : FieldType.BARCODE_IMAGE;
                stringValue = "{" +
                        "\"value\": \"" + (path.startsWith("file://") ? path : "file://" + path) + "\"" +
                        ", \"subtype\": \"" + fieldType.subtype + "\"}";
                break;
            case DATA_TYPE:
                stringValue = codeValue.getTextValue();
                break;
        }

        notifyValueChanged(stringValue);
    }

    @Override
    public void run() {
        super.run();
        startScanner();
    }

    private void startScanner() {
        // Camera and vibrate are requested together. A permission absent from the manifest shows a
        // toast, full grant launches the scanner, and a denial shows the rationale only when the
        // platform says one is due; otherwise nothing happens.
        RxPermissionDispatcher dispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        dispatcher
                .requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
                .subscribe(permissionsReport -> {
                    if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissionsReport.isAllPermissionsGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                        doShowRationale();
                    }
                });
    }

    private void startIntent() {
        final Intent intent = new ScannerIntentBuilder(getContext()).build();

        // A null intent from the builder and an intent no app can handle both stop here with a
        // short toast and no launch.
        if (intent == null || intent.resolveActivity(getContext().getPackageManager()) == null) {
            Timber.e("No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
            return;
        }

        // The bundle carries the parent control id, result type "scanBarCode" and field id
        // alongside the generated request code.
        SBundle sBundle = new SBundle(getParentControlId());
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        sBundle.getBundle().putString("activityResultType", "scanBarCode");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);

        getActivityStarter().startActivityForResult(intent, requestId);
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

}
