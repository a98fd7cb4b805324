/*
 * Shows QR codes in a list, launches an external scanner, and reports each scan result to the
 * server before opening a detail form. The constructor reads its flags from the QRScannerButton
 * config entry for controlId and picks a tab: "Available Codes" fetches the app's codes for this
 * device into the list, and "Codes I Scanned" only switches which tab button is enabled. The scan
 * menu item asks for CAMERA and VIBRATE and then starts the scanner activity. The result returns
 * through onActivityResult, matched by control id, and goes on to processQRCodeResult. From there
 * coupon contents are fetched from the server and shown as an alert, an HTML dialog or a coupon
 * form; any other contents go straight to a detail form.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.QRCode;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.QRCodeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SScannerDetailValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Acts as a form control (SView), receives activity results routed to it (WaitActivityResult) and
 * adds its own items to the app menu (WantToAppMenu).
 */
public class SQRScannerView extends RelativeLayout implements SView<SValue>, WaitActivityResult, WantToAppMenu {

    /**
     * Network client used for three calls: loading the code list, reporting a scan and fetching
     * coupon contents.
     */
    private NewNorranexRequestor requestor;
    private ListView listView;
    private SystemButton editButton;
    private SystemButton scannedButton;
    private SystemButton availableButton;
    /**
     * Used both to look up the QRScannerButton config and to match incoming activity results, so
     * setControlId changes both of these from then on.
     */
    private String controlId;
    /**
     * Each showAvailableCodes call replaces this with a new progress dialog, which its success and
     * error callbacks both dismiss.
     */
    private ProgressDialog dialog;

    private boolean showScanButton;
    private boolean loadQRCodeList;

    private boolean notShowActions;
    /**
     * 0 means the available-codes tab and 1 the scanned-codes tab; showAvailableCodes and
     * showScannedCodes set it.
     */
    private int currentTab = 0;
    private Activity activity;

    public SQRScannerView(final Context context, String controlId, NewNorranexRequestor requestor) {
        super(context);
        this.requestor = requestor;

        // The view's context must be an Activity, or this cast throws ClassCastException.
        // Inflating with attachToRoot true adds the layout's children to this view, so the
        // findViewById calls below can find them.
        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qr_scanner_list_layout, this, true);

        this.controlId = controlId;
        // The config entry for controlId must be a QRScannerButton; any other type makes this cast
        // throw.
        QRScannerButton control = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);
        showScanButton = control.getShowScanButton();
        loadQRCodeList = control.getLoadQRCodeLeft();
        notShowActions = control.getNotShowActions();

        StylingUtils.getAppTypeFace();

        scannedButton = (SystemButton) findViewById(R.id.codes_scanned_button);
        scannedButton.setText(Utils.getLocalString("scannedCodesButtonTitle", "Codes I Scanned"));
        scannedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showScannedCodes();
            }
        });

        availableButton = (SystemButton) findViewById(R.id.available_codes_button);
        availableButton.setText(Utils.getLocalString("appCodesButtonTitle", "Available Codes"));
        // When list loading is off, both tab buttons are hidden and the constructor falls through
        // to the scanned-codes state.
        if (loadQRCodeList) {
            availableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAvailableCodes();
                }
            });
        } else {
            availableButton.setVisibility(View.GONE);
            scannedButton.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.scan_history_list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        // Only QRCode items open details; showDetails then chooses between the coupon path and the
        // plain detail form.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                Object item = parent.getAdapter().getItem(i);
                if (item instanceof QRCode) {
                    QRCode qrCode = (QRCode) item;
                    String content = qrCode.getContent();
                    showDetails(content);
                }
            }
        });

        editButton = (SystemButton) findViewById(R.id.edit_button);
        editButton.setText(Utils.getLocalString("editButton", "Edit"));

        // currentTab still holds its initial 0 here, so the starting tab depends only on
        // loadQRCodeList.
        if (loadQRCodeList && currentTab==0) {
            showAvailableCodes();
        } else {
            showScannedCodes();
        }
    }

    /**
     * Hides the edit button whatever inEditMode is, so every caller leaves it gone.
     */
    private void updateEditButtonState(boolean inEditMode) {
        editButton.setVisibility(View.GONE);
    }

    private void startScanner() {
        // The context must be a RxPermissionDispatcherActivity for the permission request to run.
        RxPermissionDispatcher permissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        permissionDispatcher
                .requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
                .subscribe(
                        permissionsReport -> {
                            // A permission missing from the manifest can never be granted, so the
                            // code shows an error toast and stops.
                            if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                                Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // If all permissions are granted, the scanner starts. If CAMERA was
                            // denied and the platform says a rationale should be shown, the
                            // explanation dialog opens. In any other case the callback does
                            // nothing.
                            if (permissionsReport.isAllPermissionsGranted()) {
                                startIntent();
                            } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                                doShowRationale();
                            }
                        }
                );
    }

    /**
     * Builds a QR-mode scan intent that saves history, reading the front-camera flag fresh from
     * config. The request code comes from ActivityResultBus for an SBundle holding this control
     * id, and onActivityResult checks that id when the result arrives.
     */
    private void startIntent() {
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(getContext())
                .qrMode()
                .saveHistory();
        QRScannerButton control = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);

        if(control.isUseFrontCamera()) {
            intentBuilder.useFrontCamera();
        }

        Intent intent = intentBuilder.build();
        // A null intent, or one that no installed activity can handle, ends with a log entry and a
        // toast instead of a launch.
        if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            SBundle bundle = new SBundle(getControlId());
            int requestId = ActivityResultBus.getInstance().generateRequestCode(bundle);
            activity.startActivityForResult(intent, requestId);
        } else {
            Timber.e("No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains why the camera is needed and offers a button that opens settings, plus a cancel
     * button.
     */
    private void doShowRationale() {
        PermissionDialog permissionDialog = PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build();
        permissionDialog.showExplanation();
    }

    /**
     * Wraps the scanned contents in a detail value with the fixed id "scanner-detail" and the
     * front-camera flag, puts it in a form keyed by this control, and pushes that form onto the
     * form manager.
     */
    private void showQRCodeDetails(String qrCode) {
        SScannerDetailValue detailValue = new SScannerDetailValue();
        detailValue.setControlId("scanner-detail");
        detailValue.setContent(qrCode);
        detailValue.setNotShowActions(notShowActions);
        QRScannerButton control = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);
        detailValue.setUseFrontCamera(control.isUseFrontCamera());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(detailValue);

        NorranexApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Switches to tab 0 and shows a progress dialog while codes for the app's database id and this
     * device are fetched. On success the list gets a new adapter; on error the dialog is only
     * dismissed and the previous list content stays.
     */
    private void showAvailableCodes() {
        currentTab = 0;
        availableButton.setEnabled(false);
        scannedButton.setEnabled(true);

        updateEditButtonState(false);

        dialog = ProgressDialog
                .show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
        Integer appId = NorranexApplication.getConfig().getAppDbId();
        String deviceId = Utils.getDeviceId();
        requestor.getQRCodes(appId, deviceId, new AsyncHandler<List<QRCode>>() {
            @Override
            public void onSuccess(List<QRCode> response) {
                listView.setAdapter(new QRCodeAdapter(getContext(), response));
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
            }
        });
    }

    private void showScannedCodes() {
        showScannedCodes(false);
    }

    /**
     * Only sets the tab index and the enabled state of the two buttons; the list adapter is not
     * changed.
     */
    private void showScannedCodes(boolean isReadyToDeleteAll) {
        currentTab = 1;
        scannedButton.setEnabled(false);
        availableButton.setEnabled(true);

        updateEditButtonState(isReadyToDeleteAll);
    }

    @Override
    public boolean onActivityResult(SBundle savedResult) {
        if (!controlId.equals(savedResult.getControlId())) {
            return false;
        }
        if (savedResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = savedResult.getData();
            // The scanner puts the decoded text and its barcode format in these two extras.
            String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            updateEditButtonState(false);
            processQRCodeResult(contents, format);
        }
        return true;
    }

    /**
     * Reports the scan first, using flag "1" and no handler. An IOException is only logged and the
     * method carries on. Details open only for the "QR_CODE" format; other formats are reported
     * but not shown. format must not be null, because equals is called on it.
     */
    public void processQRCodeResult(String contents, String format) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(contents);

        try {
            requestor.scanCoupon(qrCodeId, "1", null);
        } catch (IOException e) {
            Timber.e(e);
        }

        if (format.equals("QR_CODE")) {
            showDetails(contents);
        }

        // Always ends in the scanned-codes tab state, whatever the format was.
        showScannedCodes(true);
    }

    /**
     * QRCodeUtils.isCoupon decides whether the server must be asked for coupon contents or the raw
     * contents are shown directly.
     */
    private void showDetails(String contents) {
        if (QRCodeUtils.isCoupon(contents)) {
            showCouponDetails(contents);
        } else {
            showQRCodeDetails(contents);
        }
    }

    /**
     * Branches on the server response. A null or empty response (StringUtils.isEmpty covers both)
     * shows the error title. A response starting "<html>" is rendered in a WebView inside an alert
     * dialog. One starting "<error>" is parsed as XML and its error text is shown. Anything else
     * is treated as coupon data and pushed as a detail form.
     */
    private void showCouponJson(String contents, String resultJson) {
        if (StringUtils.isEmpty(resultJson)) {
            Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
        } else if (resultJson.startsWith("<html>")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            WebView wv = new WebView(getContext());
            // loadData renders the response string itself as UTF-8 HTML, so no URL is fetched.
            wv.loadData(resultJson, "text/html", "utf-8");
            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            wv.setLayoutParams(clp);
            builder.setView(wv);
            builder.show();
        } else if (resultJson.startsWith("<error>")) {
            // For example, a response starting "<error>" is parsed here, and only the parsed error
            // text reaches the alert.
            com.solrafen.norranex.utils.Error e = com.solrafen.norranex.utils.Error.GetErrorFromXML(resultJson);

            Utils.showAlertMessage(e.getError(), getContext());
        } else {
            SScannerDetailValue detailValue = new SScannerDetailValue();
            detailValue.setControlId("scanner-detail");
            detailValue.setContent(contents);
            detailValue.setCoupon(resultJson);
            detailValue.setNotShowActions(notShowActions);

            // Unlike showQRCodeDetails, the coupon form does not pass the front-camera flag.
            SFormValue formValue = new SFormValue(controlId);
            formValue.addControlValue(detailValue);

            NorranexApplication.getFormManager().pushForm(formValue);
        }
    }

    /**
     * Extracts the code id from the scanned URL and fetches the coupon with flag "0", unlike the
     * "1" sent when reporting a scan. A failed request shows the exception's message in an alert.
     */
    private void showCouponDetails(String contents) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(contents);
        requestor.getCoupon(qrCodeId, "0", new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                showCouponJson(contents, response);
            }

            @Override
            public void onError(Exception e) {
                Utils.showAlertMessage(e.getMessage(), getContext());
            }
        });
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        if (showScanButton) {
            return Collections.singletonList(
                new CustomMenuItem(Utils.getLocalString("scanButton", "Scan"), new Runnable() {
                    @Override
                    public void run() {
                        startScanner();
                    }
                }));
        }
        return Collections.emptyList();
    }

    /**
     * Picks an icon for each known content type, and the clipboard icon for every type not listed.
     */
    private static int getIconIdByType(final QRCodeUtils.QRCodeType type) {
        switch (type) {
            case EMAIL:
                return R.drawable.ic_email;
            case PHONE:
                return R.drawable.ic_phone;
            case CONTACT:
                return R.drawable.ic_account;
            case EVENT:
                return R.drawable.ic_calendar;
            case GEO:
                return R.drawable.ic_map_marker;
            case URL:
                return R.drawable.ic_web;
            case YOUTUBE:
                return R.drawable.ic_youtube_play;
            default:
                return R.drawable.ic_clipboard_text;
        }
    }

    /**
     * SRC_ATOP tints the icon's opaque pixels with the theme foreground color, so the icons match
     * the list text.
     */
    private void assignDescriptionIcon(ImageView v, QRCodeUtils.QRCodeType type) {
        v.setImageResource(getIconIdByType(type));
        v.setColorFilter(NorranexApplication.getAppTheme().getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Binds QRCode items to rows of the scan history item layout, styled with the app theme and
     * typeface.
     */
    public class QRCodeAdapter extends ArrayAdapter<QRCode> {

        public QRCodeAdapter(Context context, List<QRCode> codes) {
            super(context, R.layout.qr_scan_history_item, codes);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NorranexApplication.getConfig();
            Typeface typeface = StylingUtils.getAppTypeFace();
            final int foregroundColor = NorranexApplication.getAppTheme().getForegroundColor();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }
            if (position % 2 == 0) {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
            } else {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListAltBackgroundColor());
            }
            final QRCode code = getItem(position);
            String content = code.getContent();
            TextView typeTitle = (TextView) convertView.findViewById(R.id.typeTitle);
            typeTitle.setTextColor(foregroundColor);
            typeTitle.setTypeface(typeface);
            // Coupons get the title "COUPON", but the icon still comes from the content type
            // computed below.
            boolean isCoupon = QRCodeUtils.isCoupon(content);
            QRCodeUtils.QRCodeType qrCodeType = QRCodeUtils.getType(content);
            typeTitle.setText(isCoupon ? "COUPON" : qrCodeType.toString());

            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
            assignDescriptionIcon(typeIcon, qrCodeType);

            TextView typeValue = (TextView) convertView.findViewById(R.id.typeValue);
            typeValue.setTypeface(typeface);
            // The value line shows the code's tag rather than its raw contents.
            typeValue.setText(code.getTag());
            typeValue.setTextColor(foregroundColor);

            TextView date = (TextView) convertView.findViewById(R.id.date);
            date.setTypeface(typeface);
            // The date and remove views are hidden on every row, including reused ones.
            date.setVisibility(View.GONE);
            date.setTextColor(foregroundColor);

            View removeButton = convertView.findViewById(R.id.removeButton);
            // The row layout may not have a remove button, so it is null-checked before being
            // hidden.
            if (removeButton!=null) {
                removeButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }


    @Override
    public void setSViewListener(SViewListener viewListener) {
        // NOP
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // NOP
    }
}
