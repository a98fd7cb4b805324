/*
 * Supplies the Facebook app's package name and display name to the shared social posting listener,
 * which holds the posting logic; the constructor only forwards its arguments.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.values.SFormValue;

public class PostFacebookListener extends PostToSocialListener {
    public PostFacebookListener(Context context, PostFacebookButton control, SFormValue formValue) {
        super(context, control, formValue);
    }

    @Override
    protected String getAppPackageName() {
        return "com.facebook.katana";
    }

    @Override
    protected String getAppName() {
        return "Facebook";
    }
}
