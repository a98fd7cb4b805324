/*
 * A button view that emails a photo once the activity result for its control arrives.
 * onActivityResult claims results whose control id matches and, only on RESULT_OK, calls
 * sendPhoto. sendPhoto resolves the photo URI from the bundle's "activityResultType" and opens an
 * ACTION_SEND chooser, using the subject and recipient from the EmailPhotoButton config.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.values.SImageValue;

import java.io.File;

import timber.log.Timber;

public class EmailPhotoView extends SCustomButtonView<SImageValue, EmailPhotoButton> implements WaitActivityResult {
    public EmailPhotoView(Context context, EmailPhotoButton control) {
        super(context, control);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        String controlId = getControlId();
        if (!controlId.equals(sBundle.getControlId())) {
            return false;
        }
        if (sBundle.getResultCode() == Activity.RESULT_OK) {
            sendPhoto(sBundle);
        }
        // Returns true even for a cancelled result, so the result counts as handled by this view.
        return true;
    }

    private void sendPhoto(SBundle sBundle) {
        try {
            Uri photoURI = null;
            Bundle bundle = sBundle.getBundle();
            String activityResultType = bundle.getString("activityResultType");
            // For a camera result, the URI saved under MediaStore.EXTRA_OUTPUT is turned into a
            // file URI built from its path.
            if ("takePhotoOption".equals(activityResultType)) {
                String imageUri = bundle.getString(MediaStore.EXTRA_OUTPUT);
                photoURI = Uri.fromFile(new File(Uri.parse(imageUri).getPath()));
            } else if ("chooseLibraryOption".equals(activityResultType)) {
                // For a library pick, the URI comes from the returned intent's data.
                photoURI = sBundle.getData().getData();
            }

            // Any other result type leaves the URI null, and no email is started.
            if (photoURI != null) {
                EmailPhotoButton control = getControl();

                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_SUBJECT, control.getSubject());
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{control.getEmailAddress()});
                email.putExtra(Intent.EXTRA_TEXT, "Photo from Android device");
                email.putExtra(Intent.EXTRA_STREAM, photoURI);
                email.setType("image/jpeg");
                ((Activity) getContext()).startActivity(Intent.createChooser(email, "Send mail..."));

            }
        } catch (Exception e) {
            // A failure is only logged; the user sees nothing.
            Timber.e(e);
        }
    }

}
