/*
 * Offers a menu entry that opens the image picker so the chosen picture can be routed back to a
 * control. It tags the request bundle with the control id and the result type chooseLibraryOption,
 * and registers it with ActivityResultBus for a request code. It then starts the pick for result
 * from the context, which must be an Activity. Subclasses can override getIntentLibrary to launch
 * a different pick intent.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

public class ChooseFromLibraryListener implements TitledExecutor {

    private final Context context;
    private final Control control;

    public ChooseFromLibraryListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("chooseLibraryOption", "Choose from library");
    }

    @Override
    public void execute() {
        SBundle bundle = new SBundle(control.getControlId());
        bundle.getBundle().putString("activityResultType", "chooseLibraryOption");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent intent = getIntentLibrary();
        Activity context = (Activity) this.context;
        // When no app handles ACTION_PICK for images, the error is logged and a toast is shown
        // instead of launching.
        if (intent.resolveActivity(this.context.getPackageManager()) != null) {
            context.startActivityForResult(intent, requestCode);
        } else {
            Timber.e("Library not found on device");
            Toast.makeText(this.context, "Library not found on device", Toast.LENGTH_LONG).show();
        }
    }

    protected Intent getIntentLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }
}
