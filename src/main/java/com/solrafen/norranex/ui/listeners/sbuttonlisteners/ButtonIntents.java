/*
 * Static helpers for the button actions in this package. fieldText turns a configured field id
 * into text: first from the form's controls, then from the form's data source item, then from a
 * fixed fallback. start launches an intent only when some app can take it; otherwise it logs and
 * shows a toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * What the call, text, email, contact, directions and social buttons share: reading a form field
 * named in the config, and handing an intent to the phone's apps.
 */
final class ButtonIntents {

    private ButtonIntents() {
    }

    /**
     * The text of the form's field with this id (brackets allowed: "&lt;phone&gt;"), else of the
     * form's data source item field, else the fixed text when the field is not set or empty.
     */
    static String fieldText(SFormValue formValue, String fieldId, String fixedText) {
        // A null id becomes empty, and "<phone>" and "phone" look up the same field.
        String id = StringUtils.defaultString(fieldId).replace("<", "").replace(">", "");
        SValue value = null;
        // With no form or an empty id nothing is looked up, and the fixed text is returned.
        if (formValue != null && !id.isEmpty()) {
            value = formValue.getValueByControlId(id, true);
            if (value == null) {
                // Falls back to the form's data source item when no control has this id.
                value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), id);
            }
        }
        String text = value == null || value.isEmpty() ? null : value.getTextValue();
        // Blank text, such as spaces only, also falls back, and a null fixed text gives "", so the
        // result is never null. Example: a field holding "  " with fixed text "123" gives "123".
        return StringUtils.isNotBlank(text) ? text : StringUtils.defaultString(fixedText);
    }

    /**
     * Starts the intent, or tells the user that no app on the device takes it.
     */
    static void start(Context context, Intent intent, String what) {
        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // app takes the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            String message = "No applications to " + what + " found on device";
            Timber.e(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
