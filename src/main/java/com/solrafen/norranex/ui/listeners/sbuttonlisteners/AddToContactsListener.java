/*
 * Starts the phone's new contact screen with name, postal address, phone, email, company and notes
 * filled in. Each value comes from a form field named by the AddToContactsButton, read through
 * ButtonIntents.fieldText with an empty fallback. ButtonIntents.start launches the intent.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.solrafen.norranex.config.controls.AddToContactsButton;
import com.solrafen.norranex.values.SFormValue;

/**
 * Opens the new contact screen filled from the fields of the form that the button names.
 */
public class AddToContactsListener implements Executor {
    private final Context context;
    private final AddToContactsButton control;
    private final SFormValue formValue;

    public AddToContactsListener(Context context, AddToContactsButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // An unset or empty field gives an empty string, so that box of the contact screen opens
        // blank and the extra is never null.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, ButtonIntents.fieldText(formValue, control.getNameFieldId(), ""));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, ButtonIntents.fieldText(formValue, control.getAddressFieldId(), ""));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, ButtonIntents.fieldText(formValue, control.getPhoneFieldId(), ""));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, ButtonIntents.fieldText(formValue, control.getEmailFieldId(), ""));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, ButtonIntents.fieldText(formValue, control.getCompanyFieldId(), ""));
        // The home page field is put into the notes extra.
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, ButtonIntents.fieldText(formValue, control.getHomePageFieldId(), ""));
        // If no contacts app takes the intent, the user gets a toast instead.
        ButtonIntents.start(context, intent, "add a contact");
    }
}
