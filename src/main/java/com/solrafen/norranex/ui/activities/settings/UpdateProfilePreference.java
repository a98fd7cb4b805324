/*
 * A settings entry for updating the user profile, enabled only while the current user is not the
 * EMPTY_USER constant.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.Utils;

public class UpdateProfilePreference extends Preference {

    public UpdateProfilePreference(Context context) {
        super(context);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference();
    }

    private void initPreference() {
        update();
    }

    /**
     * Called at construction and again by the settings fragment. Each call reapplies the localized
     * title and recomputes the enabled state from the current user.
     */
    public void update() {
        setTitle(Utils.getLocalString("settingsUpdateProfileButton"));
        setEnabled(NorranexApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER);
    }
}
