/*
 * Shares text through one app. Subclasses give the app's package and display name. execute builds
 * a plain-text send intent limited to that package. The text comes through ButtonIntents.fieldText
 * from the button's text field, with its post text as fallback. When the package cannot take the
 * intent, a localized message with the app name is logged and shown as a toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import timber.log.Timber;

/**
 * Shares the button's text, or the text of its field of the form, through one social app; when
 * that app is not installed the user is told so.
 */
public abstract class PostToSocialListener implements Executor {
    private final Context context;
    private final NorranexButton control;
    private final SFormValue formValue;

    public PostToSocialListener(Context context, NorranexButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    /**
     * Must match the package of the installed app exactly, or resolveActivity finds nothing.
     */
    protected abstract String getAppPackageName();

    /**
     * Used only in the message shown when the app is missing.
     */
    protected abstract String getAppName();

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getPostText());
        // With a package set, resolveActivity considers only that app, so no other share target is
        // ever offered.
        intent.setPackage(getAppPackageName());
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // Every "%s" is replaced literally rather than through String.format, so any other '%'
            // in the message is left as it is.
            String message = Utils.getLocalString("socialAppNotInstalled", "%s app is not installed").replace("%s", getAppName());
            Timber.e(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getPostText() {
        // The control must be one of these two button types; any other makes the cast below throw
        // ClassCastException.
        if (control instanceof PostFacebookButton) {
            PostFacebookButton button = (PostFacebookButton) control;
            return ButtonIntents.fieldText(formValue, button.getTextFieldId(), button.getPostText());
        }
        PostTwitterButton button = (PostTwitterButton) control;
        return ButtonIntents.fieldText(formValue, button.getTextFieldId(), button.getPostText());
    }
}
