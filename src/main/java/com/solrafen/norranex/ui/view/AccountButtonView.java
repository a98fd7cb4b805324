/*
 * Button view for account actions whose enabled state also depends on login state. Login, signup
 * and login-control buttons can be enabled only while no user is logged in. Logout and
 * remove-account buttons can be enabled only while a user is logged in.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.values.SImageValue;

public class AccountButtonView<CONTROL extends Control> extends SCustomButtonView<SImageValue, CONTROL> {

    public AccountButtonView(Context context, CONTROL control) {
        super(context, control);
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Every enable request passes through checkEnable, so a caller cannot turn on a button
        // that the current login state forbids.
        super.setViewEnabled(checkEnable(enabled));
    }

    /**
     * Only narrows the request: true may become false, but false never becomes true. For a
     * LoginButton with a logged-in user, true becomes false, since the user info is not the
     * EMPTY_USER sentinel (compared by identity). Other control types pass the flag through
     * unchanged.
     */
    public boolean checkEnable(boolean enable) {
        final Control control = getControl();
        if ((control instanceof LoginButton)
                || (control instanceof SignupButton)
                || (control instanceof LoginControl)) {
            UserLoginInfo info = NorranexApplication.getInstance().getUserInfo();
            enable = enable && (info == UserLoginInfo.EMPTY_USER);
        } else if ((control instanceof LogoutButton)
                || (control instanceof RemoveAccountButton)) {
            UserLoginInfo info = NorranexApplication.getInstance().getUserInfo();
            enable = enable && (info != UserLoginInfo.EMPTY_USER);
        }
        return enable;
    }

}
