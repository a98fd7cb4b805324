/*
 * Handles a login button tap according to the button's mode. OAuth mode starts the OAuth flow with
 * callbacks that do nothing. Any other mode either submits the enclosing login form, shows a
 * LoginFragment dialog that logs the user in, or pushes the configured default login form.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {

    private Activity activity;
    private LoginButton loginButton;
    private View parentView;

    public LoginClickListener(Activity activity, LoginButton loginButton, View parentView) {
        this.activity = activity;
        this.loginButton = loginButton;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        final String mode = this.loginButton.getMode();
        // The return keeps OAuth mode from falling through to the form or dialog path.
        if ("OAuth".equals(mode)) {
            OAuthHelper.startOAuth(null, this.loginButton.getConsumerId(), activity, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(Exception e) {

                }
            });
            return;
        }

        this.getLoginFormDialogSimple();
    }

    private void getLoginFormDialogSimple() {
        // The enclosing form is submitted only in a mode other than General, inside a FormView
        // whose control is a LoginControl; General mode always goes on to the dialog or the
        // default form.
        if (!"General".equals(this.loginButton.getMode())
                && this.parentView instanceof FormView
                && ((FormView) this.parentView).getControl() instanceof LoginControl) {
            ((FormView) parentView).formSubmit();
            return;
        }

        Config config = NorranexApplication.getConfig();
        // The dialog fallback is used when there is no config or its default login form id is
        // blank; a null consumer id is passed as an empty string.
        if (config == null || StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            LoginFragment loginFragment = LoginFragment.newInstance(
                    this.loginButton.getOperationName(),
                    this.loginButton.getConsumerId() == null ? "" : this.loginButton.getConsumerId().toString()
            );
            loginFragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userLoginInfo) {
                    LoginUtils.loginUser(userLoginInfo);
                }
            });
            loginFragment.show(transaction, "dialog");
        } else {
            // Otherwise a new, empty value for the default login form is pushed, which opens that
            // form.
            SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
            NorranexApplication.getFormManager().pushForm(formValue);
        }
    }
}
