/*
 * Applies a select button on a form. It recalculates the manual formulas for the button's select
 * controls, then refreshes those controls on the form. A loading indicator is shown while the
 * recalculation runs and hidden in the callback, and the callback does nothing once the form is
 * destroyed. Server-filtered controls whose filter is not ready are left out of the refresh and
 * bring up an alert asking for the required fields.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.ui.view.SViewProgressWrapper;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectButtonClick implements Executor {
    private Context context;
    private SelectButton selectButton;

    private View parentView;

    private SViewProgressWrapper currentView;

    public SelectButtonClick(Context context, SelectButton selectButton, View parentView, SViewProgressWrapper currentView) {
        this.context = context;
        this.selectButton = selectButton;
        this.parentView = parentView;
        this.currentView = currentView;
    }

    @Override
    public void execute() {

        // Only a FormView parent can proceed, because both the formulas manager and refreshViews
        // come from it; any other parent just logs an error and returns.
        if (!(parentView instanceof FormView)) {
            Timber.e("Invalid parent view for select button");
            return;
        }

        FormView form = (FormView) parentView;
        currentView.showLoadingIndicator(true);
        form.getFormulasManager().recalculateCalcManual(selectButton.getSelectControls(), () -> {
            if(!form.isDestroyed()) {
                currentView.showLoadingIndicator(false);
                refreshViews();
            }
        });
    }

    private void refreshViews() {
        List<String> controlIds = new ArrayList<>();
        boolean displayAlert = true;
        for (String id : selectButton.getSelectControls()) {
            Control control = NorranexApplication.getConfig().getControlById(id);
            // A control is refreshed unless it is a ServerFilteredControl reporting that its
            // filter is not ready. A single such control is enough to show the alert after the
            // refresh.
            if (!(control instanceof ServerFilteredControl
                    && !((ServerFilteredControl) control).isFilterReady(null))) {
                controlIds.add(id);
            }else {
                displayAlert = false;
            }
        }

        ((FormView)parentView).refreshViews(controlIds);

        if (!displayAlert) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(Utils.getLocalString("emptyRequieredSearchFilter", "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }
    }
}
