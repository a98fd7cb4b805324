/*
 * Turns the server's reply to a typed login into UI. onSuccessResult logs an activated user in
 * before passing the result on to BasicLoginResponseHandler. An inactive account and every error
 * end in notifyErrorHandled instead. onError chooses its toast from the exception type and the
 * current connectivity. The not-activated dialog can call resendConfirmation, which asks the
 * shared requestor to mail the stored login again and reports the outcome in a toast.
 */
package com.solrafen.norranex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NorranexApiErrorCode;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

/**
 * Handles the server's answer to a login or sign-up typed by the user: an activated user is logged
 * in, an account that is not activated yet may get its confirmation mail again, and an error is
 * shown with the server's message.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {
    private final Context context;
    /**
     * The login the user typed; the confirmation mail is sent to it again on request.
     */
    private final String login;

    public LoginResponseHandler(Context context, String login, LoginResponseListener listener) {
        super(listener);
        this.context = context;
        this.login = login;
    }

    @Override
    public void onSuccessResult(UserLoginInfo userLoginInfo) {
        // An account that is not activated counts as a handled error: the dialog appears, the
        // listener gets notifyErrorHandled, and super is skipped, so the user is not logged in.
        if (!userLoginInfo.isActivated()) {
            showNotActivatedDialog();
            notifyErrorHandled();
            return;
        }
        // Runs before super.onSuccessResult, so the login is done by the time the listener is
        // told.
        LoginUtils.loginUser(userLoginInfo);
        super.onSuccessResult(userLoginInfo);
    }

    public void onError(Throwable throwable) {
        Timber.e(throwable, "on login");
        if (throwable instanceof NorranexApiException) {
            NorranexApiException apiException = (NorranexApiException) throwable;
            // A server error for a not-activated account opens the same dialog as an inactive user
            // in a successful reply.
            if (apiException.getNorranexApiErrorCode() == NorranexApiErrorCode.ACCOUNT_NOT_ACTIVATED) {
                showNotActivatedDialog();
            } else {
                showMessage(NorranexApiExceptionHelper.getLocalizedMessageError(apiException));
            }
        } else if (!Utils.isConnected()) {
            showMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
        } else {
            showMessage(Utils.getLocalString("loginErrorMessage", "Login failed. Please try again."));
        }
        // Reached on every branch, so the listener hears about each error exactly once, after the
        // message has been shown.
        notifyErrorHandled();
    }

    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private void showNotActivatedDialog() {
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("accountNotActivatedMessage",
                        "Your account is not activated yet. Please follow the link in the confirmation email."))
                .setNegativeButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(Utils.getLocalString("resendConfirmationButton", "Resend email"), (dialog, which) -> {
                    // The resend request starts before the dialog closes, and its reply arrives
                    // later through the handler as a toast.
                    resendConfirmation();
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    private void resendConfirmation() {
        try {
            NewNorranexRequestor.getSharedInstance().resendEmailConfirmation(login, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String value) {
                    showMessage(Utils.getLocalString("confirmationEmailSentMessage", "The confirmation email has been sent."));
                }

                @Override
                public void onError(Exception exception) {
                    Timber.e(exception, "on resendEmailConfirmation");
                    // The toast shows the exception's own message text.
                    showMessage(exception.getMessage());
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the request is only logged, so the user sees no
            // toast in that case.
            Timber.e(e, "on resendEmailConfirmation");
        }
    }
}
