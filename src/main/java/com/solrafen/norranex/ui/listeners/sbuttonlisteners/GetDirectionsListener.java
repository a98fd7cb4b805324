/*
 * Reads a destination from the form field the GetDirectionsButton names and opens a maps
 * directions URL to it. When the field setting is marked isDontUse, or the text is blank, it shows
 * a toast and opens nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens directions to the location ("latitude,longitude") or address in the button's field.
 */
public class GetDirectionsListener implements Executor {
    private final Context context;
    private final GetDirectionsButton control;
    private final SFormValue formValue;

    public GetDirectionsListener(Context context, GetDirectionsButton control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // When isDontUse is true the field is never read, so the button always ends in the toast.
        String destination = control.getLocationFieldId().isDontUse() ? ""
                : ButtonIntents.fieldText(formValue, control.getLocationFieldId().getId(), "");
        if (StringUtils.isBlank(destination)) {
            Toast.makeText(context, Utils.getLocalString("noLocationMessage", "No location to get directions to"), Toast.LENGTH_LONG).show();
            return;
        }
        // The destination is URL-encoded: "52.1,4.3" becomes "52.1%2C4.3", and spaces in an
        // address become "%20".
        Uri route = Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(destination));
        // Any app that takes this view intent may open it; if none does, ButtonIntents.start shows
        // a toast.
        ButtonIntents.start(context, new Intent(Intent.ACTION_VIEW, route), "show directions");
    }
}
