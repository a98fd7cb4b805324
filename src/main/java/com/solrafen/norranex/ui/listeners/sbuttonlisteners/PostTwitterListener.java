/*
 * Supplies the Twitter app's package name and display name to the shared social posting listener,
 * which holds the posting logic; nothing else is overridden.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.values.SFormValue;

public class PostTwitterListener extends PostToSocialListener {
    public PostTwitterListener(Context context, PostTwitterButton control, SFormValue formValue) {
        super(context, control, formValue);
    }

    @Override
    protected String getAppPackageName() {
        return "com.twitter.android";
    }

    @Override
    protected String getAppName() {
        return "Twitter";
    }
}
