/*
 * Opens the dialer with the phone text from the button's form field, or with the button's fixed
 * number when that field is unset or blank. ACTION_DIAL only opens the dialer, so no call is
 * placed until the user confirms.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.values.SFormValue;

/**
 * Opens the dialer with the button's number, or the number in its field of the form.
 */
public class CallListener implements Executor {
    private final Context context;
    private final CallButton control;
    private final SFormValue formValue;

    public CallListener(Context context, CallButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        String phone = ButtonIntents.fieldText(formValue, control.getPhoneFieldId(), control.getPhoneNumber());
        // Uri.encode escapes characters such as '#' and spaces, which would otherwise break the
        // tel: URI.
        ButtonIntents.start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))), "make a call");
    }
}
