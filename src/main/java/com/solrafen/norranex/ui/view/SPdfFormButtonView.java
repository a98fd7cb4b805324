/*
 * Implements a button that waits for an activity result carrying a file picked from another app,
 * turns it into a path with ResolveFileContentTask, and opens a PDF form on that path.
 * onActivityResult filters results by control id and result type, openForm starts the task, and
 * navigateToForm wraps the path in an SPdfFormValue inside a new form pushed with this view's id
 * as parentControlId.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SPdfFormButtonView extends SCustomButtonView implements WaitActivityResult {
    public SPdfFormButtonView(Context context, Control config) {
        super(context, config);
    }

    /**
     * Returns true only when handling throws; a result for another control, a non-matching result,
     * a missing Uri and a started form all return false.
     */
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        if (!sBundle.getControlId().equals(getControlId())) {
            return false;
        }
        try {
            // Only RESULT_OK results whose bundle says "chooseFromAnotherApp" open a form; any
            // other result falls through to false.
            if ((sBundle.getResultCode() == Activity.RESULT_OK) && "chooseFromAnotherApp".equals(sBundle.getBundle().getString("activityResultType"))) {
                // A missing Uri is logged and shown to the user as a localized error toast.
                if (sBundle.getData().getData() == null) {
                    Timber.e("onActivityResult returned Uri is null");
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                    return false;
                }
                openForm(sBundle.getData());
            }
        } catch (Exception e) {
            Timber.e(e);
            return true;
        }
        return false;
    }

    private void openForm(final Intent data) {
        new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String pathToFile) {
                super.onPostExecute(pathToFile);
                navigateToForm(pathToFile);
            }
        }.execute(data.getData());
    }

    private void navigateToForm(String path) {
        PdfFormControl config = PdfFormControl.getPdfControl(getControl());
        SPdfFormValue sPdfFormValue = new SPdfFormValue();
        sPdfFormValue.setControlId(config.getControlId());
        if (StringUtils.isEmpty(Uri.parse(path).getScheme())) {
            path = "file://" + path;
        }
        sPdfFormValue.setPath(path);
        SFormValue form = new SFormValue(getControlId());
        form.addControlValue(sPdfFormValue);
        Bundle data = new Bundle();
        // The pushed form is given this button's id under parentControlId, next to the default
        // navigation action.
        data.putString("parentControlId", getControlId());
        NavigationAction action = NavigationAction.DEFAULT;
        NorranexApplication.getFormManager().pushForm(form, action, data);
    }
}
