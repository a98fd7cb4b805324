/*
 * Starts user signup. If the configuration names a default signup form, that form is pushed
 * through the form manager; otherwise a SignupFragment dialog is shown, and a successful signup
 * logs the user in through LoginUtils.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.ui.fragments.SignupFragment;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SignupClickListener implements Executor {

    private Activity activity;

    public SignupClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        String signupFormId = NorranexApplication.getConfig().getDefaultSignUpFormId();
        // isBlank is true for null, empty and whitespace-only ids, and any of these leads to the
        // fallback dialog.
        if (!StringUtils.isBlank(signupFormId)) {
            SFormValue signupFormvalue = new SFormValue(signupFormId);
            // A new SFormValue for the signup form id is pushed onto the form stack.
            NorranexApplication.getFormManager().pushForm(signupFormvalue);
        } else {
            // This uses the platform android.app fragment manager, not the support library one.
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            SignupFragment newFragment = new SignupFragment();
            newFragment.setListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo loginInfo) {
                    // The login info from the finished signup is passed to LoginUtils to sign the
                    // user in.
                    LoginUtils.loginUser(loginInfo);
                }
            });
            newFragment.show(ft, "dialog");
        }
    }
}
