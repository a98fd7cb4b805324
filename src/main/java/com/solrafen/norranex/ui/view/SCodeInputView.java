/*
 * A form input that captures a QR code or barcode and shows the scanned image. Tapping it either
 * starts a scan or, when a result with an image path is already held, opens a dialog with scan,
 * clear and OK actions. The scan itself is started through the inherited button click listener.
 * The activity result, matched by control id, is encoded asynchronously by EncodeCodeHelper, whose
 * callback opens the result dialog or a retry prompt. The held value is always a clone tagged with
 * this view's control id, and every setValue notifies the view listener.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.asynctask.EncodeCodeHelper;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCodeValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCodeInputView extends ImageIconInputView<SCodeValue>
        implements AsyncHandler<SCodeValue>, SCanBeChanged, SCanBeCleared, SView<SCodeValue>, WaitActivityResult {

    /**
     * Null until the first setValue; getValue hands out a clone of it, not this instance.
     */
    private SCodeValue value;

    public SCodeInputView(Context context) {
        super(context);
    }

    @Override
    public SCodeValue getValue() {
        // Returns null before any value has been set, otherwise a fresh clone carrying this view's
        // control id.
        return value != null ? value.clone(getControlId()): null;
    }

    @Override
    public void setValue (SCodeValue value) {
        // The argument must be non-null, since clone is called on it directly; the stored copy
        // takes this view's control id.
        this.value = value.clone(getControlId());

        String path = this.value.getPath();
        // An empty value, or one whose path is blank, hides the image, so clear() also removes any
        // picture shown.
        if (this.value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }
        // Fires on every set, including clears and re-sets of an unchanged value.
        notifyViewListener(this.value);
    }

    /**
     * Copies scale type, control id and required flag from the CodeInput config; isQRCode picks
     * the QR icon, otherwise the barcode icon.
     */
    public static SCodeInputView createView(Context context, CodeInput norranexButton) {
        SCodeInputView view = new SCodeInputView(context);
        view.setScaleType(norranexButton.getImageScaleType());
        view.setControlId(norranexButton.getControlId());
        view.setRequired(norranexButton.isRequired());

        int iconResId = norranexButton.isQRCode() ? R.drawable.ic_qrcode_scan_black_48dp : R.drawable.ic_barcode_scan_black_48dp;
        view.initIconResourceId(iconResId);

        return view;
    }


    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        // The cast requires this view's context to be an Activity.
        showScanDialog(getValue(), (Activity) getContext());
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        boolean result;

        // Returns true whenever the bundle's control id matches this view, even when the result
        // code is not OK; a non-matching bundle returns false and is left untouched.
        if (getControlId().equals(bundle.getControlId())) {
            Timber.d(bundle.toString());

            if (bundle.getResultCode() == Activity.RESULT_OK) {
                // Encoding runs asynchronously with this view as the handler, so onSuccess or
                // onError receives the outcome later. The user-input listener below is notified at
                // once, before that outcome is known.
                EncodeCodeHelper.encodeFromAsync(getContext(), this, getValue(), bundle.getData(), 0, 0).execute();
                notifyUserInputListener();
            }
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Shown when encoding yields a null result; Retry restarts the scanner and Cancel only closes
     * the dialog.
     */
    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Code scanned incorrectly. Please, try again")
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("retryButton", "Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startScanner();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showScanDialog(final SCodeValue result, final Activity activity) {
        // When there is nothing to show (null, empty or no image path), the scanner starts
        // directly and no dialog opens.
        if (result == null || result.isEmpty() || StringUtils.isBlank(result.getPath())) {
            startScanner();
        } else {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.scan_code);
            dialog.setTitle("Scan Result");
            ImageView imageView = dialog.findViewById(R.id.image_view);
            String path = result.getPath();
            // Both the disk and memory caches are skipped, so the image is read from its path each
            // time the dialog opens.
            GlideApp.with(getContext())
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView);
            TextView nameTextView = dialog.findViewById(R.id.contents_text_view);
            nameTextView.setText(result.getTextValue());
            dialog.setCancelable(true);
            dialog.findViewById(R.id.scan).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    startScanner();
                    dialog.cancel();
                }
            });

            dialog.findViewById(R.id.clear).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clear();
                    dialog.cancel();
                }
            });
            dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // OK is the only button here that stores the shown result, so a freshly
                    // encoded scan becomes the view's value only after the user confirms it.
                    setValue(result);
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void clear() {
        setValue(SCodeValue.createEmpty());
    }

    private void startScanner() {
        // Without a click listener this does nothing; the listener is what launches the scan.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Acts only on a real change, and mirrors the flag onto the held value when one exists.
        if (isEnabled() != isEnabled) {
            super.setEnabled(isEnabled);
            if (value != null) {
                value.setEnabled(isEnabled);
            }
        }
    }

    @Override
    public void onSuccess(SCodeValue result) {
        // A null result means the scan could not be encoded and leads to the retry prompt. A
        // non-null one goes to the confirmation dialog and is not stored yet.
        if (result != null) {
            showScanDialog(result, (Activity) getContext());
        } else {
            showRetryDialog();
        }
    }

    @Override
    public void onError(Exception e) {
        // Failures are only logged, so the user sees no dialog or message.
        Timber.e(e);
    }
}
