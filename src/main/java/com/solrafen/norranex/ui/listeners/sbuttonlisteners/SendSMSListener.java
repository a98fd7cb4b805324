/*
 * Builds an SMS compose intent when a send-SMS button fires. The number and the message body are
 * each chosen by ButtonIntents.fieldText from the form value or from the button's own settings,
 * and launching is left to ButtonIntents.start.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.norranex.config.controls.SendSMSButton;
import com.solrafen.norranex.values.SFormValue;

/**
 * Opens a text message to the button's number with its text; either may come from a field of the
 * form.
 */
public class SendSMSListener implements Executor {
    private final Context context;
    private final SendSMSButton control;
    private final SFormValue formValue;

    public SendSMSListener(Context context, SendSMSButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        String phone = ButtonIntents.fieldText(formValue, control.getPhoneFieldId(), control.getPhoneNumber());
        // The number is URI-encoded so characters such as '+' or spaces stay part of the smsto:
        // address instead of being read as URI syntax.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
        // sms_body is the extra that SMS apps read to prefill the message text.
        intent.putExtra("sms_body", ButtonIntents.fieldText(formValue, control.getMessageTextFieldId(), control.getMessageText()));
        ButtonIntents.start(context, intent, "send a text message");
    }
}
