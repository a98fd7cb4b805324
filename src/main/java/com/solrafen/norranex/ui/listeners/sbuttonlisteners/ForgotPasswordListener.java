/*
 * Asks the server to send password reset instructions for an email address. The address comes
 * either from a plain text field or, with the form constructor, from the form's login input whose
 * login field is email. execute reuses the click path with the view from the form constructor.
 * After hiding the keyboard and checking the connection, it builds a ForgotPasswordCommand with
 * the app id and processor URL and runs it on an IO thread, showing results as toasts on the main
 * thread.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.ForgotPasswordCommand;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.responses.ResetPasswordResponse;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ForgotPasswordListener implements View.OnClickListener, Executor {
    /**
     * A field, not a local: if neither source is set, the check below sees the value from an
     * earlier click, or null.
     */
    private String email;
    private TextView emailInput;
    private NewNorranexRequestor requestor;

    private SFormValue formValue;
    private View view;

    /**
     * For a plain text field; formValue and view stay null.
     */
    public ForgotPasswordListener(TextView emailInput, NewNorranexRequestor requestor) {
        this.emailInput = emailInput;
        this.requestor = requestor;
    }

    public ForgotPasswordListener(SView view, SFormValue formValue, NewNorranexRequestor requestor) {
        this.formValue = formValue;
        this.requestor = requestor;
        // The SView must also be an Android View, because it is cast here.
        this.view = (View) view;
    }

    @Override
    public void onClick(final View clickedView) {
        final Context context = clickedView.getContext();
        InputMethodManager imm = (InputMethodManager) clickedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
        // When offline, a non-cancelable dialog is shown and no request is sent; its only button
        // just closes the dialog.
        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(clickedView.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        } else if (formValue != null) {
            // With a form value, the address is looked up through the form's login inputs.
            email = getEmail();
        } else if (emailInput != null) {
            email = emailInput.getText().toString();
        }
        // A null, empty or whitespace-only address stops here with a prompt toast.
        if (StringUtils.isBlank(email)) {
            Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage", "Please enter your email address. The password reset instructions will be emailed to you shortly."), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        try {
            String appId = NorranexApplication.getConfig().getAppId();
            String processingUrl = NorranexApplication.getInstance().getProcessorUrl();
            ForgotPasswordCommand forgotPasswordCommand = new ForgotPasswordCommand.Builder(processingUrl)
                    .setAppId(appId)
                    .setEmail(email).build();
            // subscribeOn runs the request on an IO thread and observeOn delivers the callbacks on
            // the main thread; for a Single the order of these two calls does not change that.
            NorranexApiClient.getInstance().execute(forgotPasswordCommand)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SingleObserver<ResetPasswordResponse>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(ResetPasswordResponse resetPasswordResponse) {
                            // A confirmation appears only when the response data is exactly
                            // "Success"; any other data shows nothing.
                            if ("Success".equals(resetPasswordResponse.getData())) {
                                Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage", "Instructions to reset your password have been emailed to you."),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only NorranexApiException errors show their message; other errors
                            // show nothing.
                            if (e instanceof NorranexApiException) {
                                String msg = ((NorranexApiException) e).getMessage();
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures while building or starting the request are only logged.
            Timber.e(e);
        }
    }

    @Override
    public void execute() {
        // Uses the view from the form constructor; the keyboard, dialog and toasts all use its
        // context.
        onClick(view);
    }

    private String getEmail() {
        String controlId = formValue.getControlId();
        Config config = NorranexApplication.getConfig();
        // Without a config, or without a parent control that has pages, there is no address.
        if (config == null) {
            return null;
        }
        Control parentControl = config.getControlById(controlId);
        if (parentControl != null && parentControl.getPages() != null) {

            String email = null;
            for (NorranexPage page : parentControl.getPages()) {
                for (Control control : page.getControls()) {
                    // The search runs over every page. If several inputs have the login field
                    // email, the last one found wins, and a missing value for that input gives
                    // null even if an earlier match had a value.
                    if (control instanceof LoginSignUpInput && "email".equals(((LoginSignUpInput) control).getLoginField())) {
                        String loginInputId = control.getControlId();
                        SValue valueByControlId = formValue.getValueByControlId(loginInputId);
                        email = valueByControlId == null ? null : valueByControlId.getTextValue();
                    }
                }
            }
            return email;
        }
        return null;
    }
}
