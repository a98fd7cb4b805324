/*
 * Shows the decoded content of a scanned QR code, either as plain text with action buttons or as a
 * coupon with its scan progress. setValue picks the path. Plain content gets buttons for browser,
 * call, image, sharing, contacts, calendar or map, chosen by the code's type. Coupon content is
 * parsed from stored JSON or fetched through loadQrCodeCoupon and then drawn by showCoupon. A
 * locked coupon can start an external scanner whose result comes back through onActivityResult and
 * reloads the coupon. The views, value and coupon fields are shared by all these paths, and the
 * context must be an Activity that is also an RxPermissionDispatcherActivity for the
 * permission-gated actions.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.QRCodeCoupon;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.QRCodeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SScannerDetailValue;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * As an SView it holds one SScannerDetailValue, and as a WaitActivityResult it receives scanner
 * results tagged with its control id.
 */
public class SQRCodeDetailsView extends RelativeLayout implements SCanBeChanged, SView<SScannerDetailValue>, WaitActivityResult {

    /**
     * The constructor's context cast to Activity; it is used to inflate the layout and to start
     * the scanner for a result.
     */
    private Activity activity;
    private TextView title;
    private TextView text;
    private LinearLayout buttonsContainer;
    /**
     * Used to tag scanner requests and to filter results: onActivityResult ignores any SBundle
     * whose control id differs from this one.
     */
    private String controlId;
    private UserInputListener userInputListener;

    /**
     * Last value passed to setValue, possibly null. loadQrCodeCoupon compares it by reference to
     * tell whether a server answer still belongs to what is shown.
     */
    private SScannerDetailValue value;
    /**
     * Starts as DUMMY so setValue can call the listener without a null check before one is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private NewNorranexRequestor requestor;
    /**
     * Set to null by setValue for every coupon value, then filled from stored JSON or from a
     * server answer.
     */
    private QRCodeCoupon coupon;

    public SQRCodeDetailsView(Context context, String controlId, NewNorranexRequestor requestor) {
	    super(context);

	    Config config = NorranexApplication.getConfig();

        Typeface absoluteTypeface = StylingUtils.getAppTypeFace();

	    this.requestor = requestor;
        this.controlId = controlId;

        ScannerDetailControl control = (ScannerDetailControl) config.getControlById(controlId);

        // The cast throws ClassCastException unless the view is created with an Activity context.
        activity = (Activity) getContext();
        // Inflating with this view as root and attachToRoot true adds the layout's children to
        // this view, which is why the findViewById calls below find them.
        activity.getLayoutInflater().inflate(R.layout.qr_code_details, this, true);

        title = (TextView) findViewById(R.id.qr_code_label_text);
        title.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());

	    title.setTypeface(absoluteTypeface);

	    text = (TextView) findViewById(R.id.qr_code_text);
        text.setTextColor( NorranexApplication.getAppTheme().getForegroundColor() );

        // With the Linkify.ALL mask the TextView detects web, email, phone and map addresses in
        // the text it is given, and LinkMovementMethod makes taps on those links open them.
        text.setLinksClickable(true);
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setAutoLinkMask(Linkify.ALL);

        text.setTypeface(absoluteTypeface);

	    // Emptied and refilled by setValue and showCoupon each time new content is shown.
	    buttonsContainer = (LinearLayout) findViewById(R.id.qr_code_buttons);
    }

    /**
     * Trying to find coupon on the qr code data. The request runs in the background and the coupon
     * is shown when the server answers, while this view still shows the same value; a failed
     * request or parse leaves the view as it is.
     *
     * @param content content of the qr-code
     */
    private void loadQrCodeCoupon(final String content) {
        // The id is taken from the scanned URL; a failed request passes a null couponJson to
        // updateHistory.
        String qrCouponId = QRCodeUtils.getQRCodeIdFromUrl(content);
        // Captured before the request so the callback can check that no later setValue has
        // replaced the value while the server was answering.
        final SScannerDetailValue shownValue = value;

        try {
            // An exception thrown while sending the request is caught below and only logged, so
            // the view keeps its current content.
            requestor.scanCoupon(qrCouponId, "1", new AsyncHandler<String>() {
                @Override
                public void onSuccess(String couponJson) {
                    updateHistory(content, couponJson);
                    // A reference comparison: after any later setValue call, even with an equal
                    // object, the answer is dropped and the newer content stays on screen.
                    if (value == shownValue) {
                        // If parsing yields null, showCoupon returns at once and the view is left
                        // unchanged.
                        coupon = QRCodeCoupon.getCouponFromString(couponJson);
                        showCoupon(coupon);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Timber.e(e.toString());
                    updateHistory(content, null);
                }
            });
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    /**
     * Add coupon related buttons to the container
     *
     * @param buttons container for given buttons
     * @param oldCoupon coupon to show
     */
	private void addCouponButtons(LinearLayout buttons, final QRCodeCoupon oldCoupon) {
        // A redeemed coupon gets no buttons. showCoupon has already emptied the container, so it
        // stays empty.
        if("1".equals(oldCoupon.getRedeemed())) {
            return;
        }

		// Only an exact zero counts as unlocked and offers redeeming. Any other count, for example
		// 3, offers the scan button instead.
		if(oldCoupon.getScansToUnlock() == 0) {

            SystemButton qrCodeCouponRedeemAction = createButton(
                    Utils.getLocalString("QRCodeRedeemCouponAction", "Redeem Coupon"),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                // Not cancelable, so the dialog closes only through its yes or no
                                // button.
                                builder.setMessage(Utils.getLocalString("RedeemCouponMessage")).setCancelable(false)
                                        .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {

                                            @SuppressWarnings("unused")
                                            public void onClick(final DialogInterface dialog, int id) {

                                                try {
                                                    // The request uses the content stored in the coupon
                                                    // itself, not the content of the current value.
                                                    final String content = oldCoupon.getContent();
                                                    String qrCouponId = QRCodeUtils.getQRCodeIdFromUrl(content);

                                                    // The answer is parsed and shown just like a loaded
                                                    // coupon, but without the same-value check that
                                                    // loadQrCodeCoupon makes.
                                                    requestor.scanCoupon(qrCouponId, "1", new AsyncHandler<String>() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                            updateHistory(content, result);
                                                            QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(result);
                                                            showCoupon(coupon);
                                                        }

                                                        @Override
                                                        public void onError(Exception ex) {
                                                            Timber.e(ex, "On redeem coupon button");
                                                            // On failure the error is logged, the dialog is
                                                            // dismissed, and the coupon on screen stays as it
                                                            // was.
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    Timber.e(e, "On redeem coupon button");
                                                }

                                            }
                                        })
                                        .setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
                                            @SuppressWarnings("unused")
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Choosing no closes the dialog without sending any
                                                // request.
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert = builder.create();

                                alert.show();
                            } catch (Exception e) {
                                Timber.e(e, "On redeem coupon");
                            }

                        }
                    });

            buttons.addView(qrCodeCouponRedeemAction);
        } else {
            // Shown while scansToUnlock is not zero, so the user can scan the printed code again
            // to raise the count.
            SystemButton qrCodeCouponScanAction = createButton(
                    Utils.getLocalString("QRCodeScanAction", "Scan QR Code Image"),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startScanner(oldCoupon);
                        }
                    });

            buttons.addView(qrCodeCouponScanAction);
        }
	}

    /**
     * Asks for CAMERA and VIBRATE together and handles the single report. A permission missing
     * from the manifest shows a toast. When both are granted the scanner starts. Otherwise a
     * rationale is shown only when the system says one is due for CAMERA; in every other case
     * nothing happens.
     */
    private void startScanner(final QRCodeCoupon oldCoupon) {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        rxPermissionDispatcher.requestReport(permission.CAMERA, permission.VIBRATE).subscribe(permissionsReport -> {
            // check manifest exist
            //
            if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                Toast.makeText(
                        getContext(),
                        R.string.permissionsErrorMessage,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // check all permissions granted
            //
            if (permissionsReport.isAllPermissionsGranted()) {
                startIntent(oldCoupon);
                return;
            }

            // check should show rationale
            // for CAMERA permission
            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale(
                    (Activity) getContext(),
                    permission.CAMERA
            )) {
                doShowRationale("Camera permission is needed to use the scanner");
            }

        });

    }

    /**
     * Builds a QR-mode scanner intent, switching to the front camera when the current value asks
     * for it. It then starts the scanner for a result whose request code carries this control's id
     * and the coupon's QR id.
     */
    private void startIntent(final QRCodeCoupon oldCoupon) {
        // 1. Start Intent
        //

        ScannerIntentBuilder sb = new ScannerIntentBuilder(getContext());
        sb.qrMode();

        if (value != null && value.isUseFrontCamera()) {
            sb.useFrontCamera();
        }

        Intent intent = sb.build();

        // A null intent, or one no installed app can handle, ends here with a toast, before any
        // request code is generated.
        if (intent == null || intent.resolveActivity(getContext().getPackageManager()) == null) {
            Timber.e("No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored so onActivityResult can compare it with the id in the newly scanned code and
        // reject a scan of some other code.
        String id = QRCodeUtils.getQRCodeIdFromUrl(oldCoupon.getContent());
        Bundle data = new Bundle();
        data.putString("QR_CODE_ID", id);

        SBundle sBundle = new SBundle(getControlId());
        sBundle.setBundle(data);
        // onActivityResult later reads both the control id and QR_CODE_ID from the SBundle it
        // receives, so both are set here before the request code is made.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Add action buttons for the qr code content to the container
     *
     * @param buttons container for given buttons
     * @param type qr code type
     * @param content content of the qr-code
     */
	private void addButtons(LinearLayout buttons, QRCodeUtils.QRCodeType type, final String content) {

        // Coupon content skips the browser, image and share buttons; the phone, contact, event and
        // map buttons are still offered by type.
        final boolean isCoupon = QRCodeUtils.isCoupon(content);

        // The parsed fields feed the buttons below: URL and TEL here, N, EMAIL and ORG for
        // contacts, and DTSTART, DTEND, SUMMARY and LOCATION for calendar events.
        Map<String, String> data = QRCodeUtils.parseContent(content);

        String url = data.get("URL");

        // A URL-type code with no parsed URL field uses the whole content as the link, so a bare
        // web address still gets a browser button.
        if(StringUtils.isBlank(url) && type == QRCodeUtils.QRCodeType.URL) {
            url = content;
        }

        if(!isCoupon && StringUtils.isNotBlank(url)) {
            final String finalUrl = url;

            SystemButton qrCodeUrlBrowserAction = createButton(Utils.getLocalString("QRCodeBrowserAction", "View in Browser"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalUrl));
                    getContext().startActivity(myIntent);
                }
            });

            buttons.addView(qrCodeUrlBrowserAction);
        }

        String phone = data.get("TEL");

        // The same fallback for phone codes: with no TEL field, the raw content is used as the
        // number.
        if(StringUtils.isBlank(phone) && type == QRCodeUtils.QRCodeType.PHONE) {
            phone = content;
        }

        if(StringUtils.isNotBlank(phone)) {
            // The tel: scheme makes the ACTION_VIEW intent open a dialer, so a number 12345
            // becomes tel:12345.
            final String finalPhone = "tel:" + phone;

            SystemButton qrCodePhoneAction = createButton(Utils.getLocalString("QRCodePhone", "Call"), new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalPhone));
                    getContext().startActivity(myIntent);
                }
            });

            buttons.addView(qrCodePhoneAction);
        }

        if(!isCoupon) {
            SystemButton qrCodeViewImageAction = createButton(Utils.getLocalString("QRCodeViewImageAction", "View QR Code Image"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The image address is the chartUrl string resource plus fixed query
                    // parameters, with the raw content URL-encoded as the last parameter.
                    String url = getContext().getString(R.string.qrCodeChartUrl) + "?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + URLEncoder.encode(content);

                    final Dialog dialog = new Dialog(getContext());
                    dialog.setContentView(R.layout.image_dialog_layout);
                    dialog.setTitle("QR Code");

                    ImageView image = (ImageView) dialog.findViewById(R.id.image);

                    // Glide loads the image in the background into the dialog's ImageView, so the
                    // dialog can open before the image arrives.
                    GlideApp.with(getContext())
                            .load(url)
                            .into(image);

                    dialog.setCancelable(true);
                    dialog.show();
                }
            });

            buttons.addView(qrCodeViewImageAction);

            SystemButton qrCodeEmailAction = createButton(Utils.getLocalString("QRCodeEmailAction", "Send by Email"), new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The same image address is prefixed with a sentence and sent as plain text
                    // through a chooser, so any app that accepts ACTION_SEND text can receive it,
                    // not only email.
                    String url = "Download this QR code: " + getContext().getString(R.string.qrCodeChartUrl) + "?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + URLEncoder.encode(content);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                    getContext().startActivity(Intent.createChooser(sharingIntent, "Share using"));
                }
            });

            buttons.addView(qrCodeEmailAction);
        }

        // Offered for any code with a phone number as well as for contact codes, and the contact
        // is built from the parsed fields.
        if(StringUtils.isNotBlank(phone) || type == QRCodeUtils.QRCodeType.CONTACT) {

            SystemButton qrCodeContactAction = createButton(Utils.getLocalString("QRCodeContactAction", "Add to Contacts"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToContacts(data);
                }
            });

            buttons.addView(qrCodeContactAction);
        }

        if(type == QRCodeUtils.QRCodeType.EVENT) {
            SystemButton qrCodeEventAction = createButton(Utils.getLocalString("QRCodeCalendarEventAction", "Add Event to Calendar"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        SimpleDateFormat df;

                        // allDays equal to true selects a date-only pattern; anything else selects
                        // a UTC timestamp pattern with literal T and Z. A missing allDays, DTSTART
                        // or DTEND, or text that does not match, throws inside the try and is only
                        // logged, so no calendar screen opens.
                        if(data.get("allDays").equals("true")) {
                            df = new SimpleDateFormat("yyyyMMdd");
                        } else {
                            df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }

                        Date beginTime = df.parse(data.get("DTSTART"));
                        Date endTime = df.parse(data.get("DTEND"));

                        // ACTION_EDIT with the event item type opens a calendar editor prefilled
                        // with the event; the begin and end times are passed as epoch
                        // milliseconds.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("beginTime", beginTime.getTime());
                        intent.putExtra("allDay", Boolean.parseBoolean(data.get("allDays")));
                        intent.putExtra("endTime", endTime.getTime());
                        intent.putExtra("title", data.get("SUMMARY"));
                        intent.putExtra("eventLocation", data.get("LOCATION"));

                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        Timber.e(e, "On qr code event action");
                    }

                }
            });

            buttons.addView(qrCodeEventAction);
        }

        if(type == QRCodeUtils.QRCodeType.GEO) {
            SystemButton qrCodeMapAction = createButton(Utils.getLocalString("QRCodeMapAction", "Show Map"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The raw content is used as the URI as it stands, so whatever app handles its
                    // scheme shows the location.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(content));
                    getContext().startActivity(myIntent);
                }
            });

            buttons.addView(qrCodeMapAction);
        }
	}

    /**
     * Uses the same branches as startScanner but for WRITE_CONTACTS alone: a missing manifest
     * entry shows a toast, a grant opens the insert screen, and a rationale is shown only when the
     * system says one is due.
     */
    private void addToContacts(final Map<String, String> data) {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        rxPermissionDispatcher.requestPermissionResultEach(permission.WRITE_CONTACTS).subscribe(permissionResult -> {
            // check manifest exist
            //
            if (!permissionResult.isContainsInManifest()) {
                Toast.makeText(
                        getContext(),
                        R.string.permissionsErrorMessage,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // check all permissions granted
            //
            if (permissionResult.isGranted()) {
                startIntent(data);
                return;
            }

            // check should show rationale
            // for WRITE_CONTACTS permission
            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale(
                    (Activity) getContext(),
                    permission.WRITE_CONTACTS
            )) {
                doShowRationale("Contacts permission is needed to add contact");
            }

        });
    }

    /**
     * Opens the contacts app's insert screen prefilled from the parsed fields. Any key absent from
     * the map adds a null extra, and that field is simply left for the user to fill.
     */
    private void startIntent(final Map<String, String> data) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, data.get("N"));

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, data.get("TEL"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, data.get("EMAIL"));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, data.get("ORG"));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, data.get("NOTE"));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, data.get("ADR"));

        getContext().startActivity(intent);
    }

    /**
     * Explains a refused permission and offers a button to open the app settings or a cancel
     * button.
     */
    private void doShowRationale(String message) {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage(message)
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

    /**
     * Each button fills the container's width, wraps its height, and has margins of 5 on every
     * side, given in pixels as setMargins expects.
     */
    private SystemButton createButton(String label, OnClickListener listener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(label);
        button.setOnClickListener(listener);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        param.setMargins(5, 5, 5, 5);

        button.setLayoutParams(param);

        return button;
    }

    private void updateHistory(String content, String couponJson) {
    }

    /**
     * A null coupon leaves the screen as it is. Otherwise the title becomes COUPON and the buttons
     * are rebuilt from scratch. The body is HTML: a redeemed message; or, for a locked coupon, the
     * scan count and the scans still needed, for example 2 and 3 on separate lines; or, once
     * unlocked, the optional tag followed by the decoded content.
     */
    private void showCoupon(QRCodeCoupon coupon) {
        if (coupon == null) {
            return;
        }

        buttonsContainer.removeAllViews();
        title.setText("COUPON");

        StringBuilder builder = new StringBuilder();

        if ("1".equals(coupon.getRedeemed())) {
            builder.append(Utils.getLocalString("CouponRedeemedText", "You have redeemed this coupon!"));
        } else {
            int count = coupon.getScanCount();
            int toUnlock = coupon.getScansToUnlock();

            // Only a positive count shows progress, and zero or less shows the coupon's content.
            // addCouponButtons, however, offers redeeming only at exactly zero.
            if (toUnlock > 0) {
                builder.append(Utils.getLocalString("CouponNumberOfScansText", "Number of times you have scanned the coupon")).append(": ").append(count).append("<br/><br/>");
                builder.append(Utils.getLocalString("CouponNumberOfScansToUnlockText", "Number of scans needed to unlock")).append(": ").append(toUnlock).append("<br/><br/>");
            } else {
                if(StringUtils.isNotBlank(coupon.getTag())) {
                    builder.append(coupon.getTag()).append("<br/>");
                }
                builder.append(QRCodeUtils.toString(coupon.getDecodedContent())).append("<br/>");
            }
        }

        // fromHtml turns the br tags built above into line breaks.
        text.setText(Html.fromHtml(builder.toString()));

        // The flag is read from the current value, not from the coupon, so the same setting hides
        // both coupon and plain actions.
        if(!value.isNotShowActions()) {
            addCouponButtons(buttonsContainer, coupon);
        }
    }

    /**
     * Acts only on results for this control's id with RESULT_OK, and always returns false. If the
     * scan started with QR id abc and the new code's URL also yields abc, the coupon is reloaded.
     * A different id, or none, shows the scan error alert.
     */
    @Override
    public boolean onActivityResult(SBundle data) {
        if (controlId.equals(data.getControlId())&& data.getResultCode() == Activity.RESULT_OK) {
            if (userInputListener != null) {
                userInputListener.onUserInput();
            }

            Intent activityData = data.getData();
            String content = activityData.getStringExtra("SCAN_RESULT");

            //check the id of coupon
            String scannedQRCodeId = data.getBundle().getString("QR_CODE_ID", "");
            String qrCodeIdFromUrl = QRCodeUtils.getQRCodeIdFromUrl(content);
            if (qrCodeIdFromUrl == null || !qrCodeIdFromUrl.equals(scannedQRCodeId)) {
                Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
            } else {
                // The value has not changed since the scan, so the server's answer passes the
                // same-value check and the refreshed coupon is shown.
                loadQrCodeCoupon(content);
            }
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SScannerDetailValue getValue() {
        return value;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * The listener hears about every value, null included. A null value then returns early and
     * leaves the previous title, text and buttons on screen.
     */
    @Override
    public void setValue(SScannerDetailValue data) {
        this.value = data;
        // The listener is called only when it reports that it wants to receive values.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }

	    if(data == null) {
		    // nothing to show without data
		    return;
	    }

        boolean isCoupon = QRCodeUtils.isCoupon(data.getContent());

        // A coupon already stored with the value is used first; only if it is missing or does not
        // parse is the server asked for it.
        if(isCoupon) {
            String couponJson = data.getCoupon();
            coupon = null;

            if(StringUtils.isNotBlank(couponJson)) {
                coupon = QRCodeCoupon.getCouponFromString(couponJson);
            }

            // The coupon field is reset for each value, so a coupon left from an earlier value is
            // never kept when the new one has no parsable coupon JSON.
            if(coupon == null) {
                loadQrCodeCoupon(data.getContent());
            }
        }

        // The type is computed for every value but only used by the plain-content branch.
        QRCodeUtils.QRCodeType type = QRCodeUtils.getType(data.getContent());

        if(isCoupon) {
            // When the coupon is still being fetched it is null here, so showCoupon returns and
            // the previous content stays visible until the server's answer arrives.
            showCoupon(coupon);
        } else {
            // The title is the type enum's toString, and the body is QRCodeUtils' text for the
            // content, rendered as HTML.
            title.setText(type.toString());
            text.setText(Html.fromHtml(QRCodeUtils.toString(data.getContent())));

            // The container is cleared first, so setting a non-coupon value more than once does
            // not add the buttons again.
            buttonsContainer.removeAllViews();
            if (!data.isNotShowActions()) {
                addButtons(buttonsContainer, type, data.getContent());
            }
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    /**
     * Changing the id affects which results onActivityResult accepts and how new scanner requests
     * are tagged.
     */
    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The listener is called only when a scan result for this control returns with RESULT_OK.
     */
    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
