/*
 * A settings row whose title and summary follow the login state. Every constructor calls update,
 * so the row is correct before it is first shown, and update can be called again at any time.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.Utils;

/**
 * The user entry of the settings: "Login" while nobody is logged in, otherwise "Logout" with the
 * user's name and email.
 */
public class UserInfoPreference extends Preference {

    public UserInfoPreference(Context context) {
        super(context);
        update();
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        update();
    }

    /**
     * Called again by the fragment on resume and on login changes.
     */
    public void update() {
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        // Identity check: the logged-out state must be the EMPTY_USER instance itself, not an
        // equal copy.
        if (userInfo == UserLoginInfo.EMPTY_USER) {
            setTitle(Utils.getLocalString("loginButton", "Login"));
            setSummary(null);
        } else {
            setTitle(Utils.getLocalString("logoutButton", "Logout"));
            // Shown as the name followed by the email address in brackets.
            setSummary(userInfo.getName() + " (" + userInfo.getEmail() + ")");
        }
    }
}
