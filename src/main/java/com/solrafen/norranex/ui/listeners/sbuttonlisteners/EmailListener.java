/*
 * Starts a mailto send intent. The recipient and the body each come from a form field named by the
 * EmailButton, falling back to the button's fixed address or text. The button's title is the
 * subject.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.norranex.config.controls.EmailButton;
import com.solrafen.norranex.values.SFormValue;

/**
 * Opens an email to the button's address with its text; either may come from a field of the form.
 */
public class EmailListener implements Executor {
    private final Context context;
    private final EmailButton control;
    private final SFormValue formValue;

    public EmailListener(Context context, EmailButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // ACTION_SENDTO with a bare "mailto:" URI limits the choice to email apps, while the
        // address travels in the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ButtonIntents.fieldText(formValue, control.getEmailFieldId(), control.getEmailAddress())});
        intent.putExtra(Intent.EXTRA_SUBJECT, control.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, ButtonIntents.fieldText(formValue, control.getEmailTextFieldId(), control.getEmailText()));
        ButtonIntents.start(context, intent, "send an email");
    }
}
