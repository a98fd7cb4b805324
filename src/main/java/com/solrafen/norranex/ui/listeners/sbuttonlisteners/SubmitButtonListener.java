package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.form.FormView;

import java.util.ArrayList;
import java.util.List;

/**
 * Submits the enclosing FormView. A button in general mode does a plain formSubmit. Otherwise, if
 * the form's control is a UniversalForm, it submits with a single submitByDatasource action that
 * carries the button's custom command and the data source id of the form's parent control. If the
 * parent is not a FormView, or the form is not a UniversalForm in non-general mode, nothing is
 * submitted.
 */
public class SubmitButtonListener implements Executor {

    private SubmitButton control;
    private View parentView;

    public SubmitButtonListener(SubmitButton control, View parentView) {
        this.control = control;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            FormView parent =  (FormView) parentView;
            if (control.isGeneralMode()) {
                parent.formSubmit();
            } else {
                if (parent.getControl() instanceof UniversalForm) {
                    UniversalForm universalForm = (UniversalForm) parent.getControl();

                    String controlId = parent.getParentControlId();
                    // The parent control id is looked up in the app config to find which control
                    // supplies the data source.
                    Control dataSourceControl = NorranexApplication.getConfig().getControlById(controlId);
                    // The id falls back to -1 when the control is not an AdvancedControl,
                    // including when the lookup found nothing, since instanceof is false for null.
                    int dataSourceId = dataSourceControl instanceof AdvancedControl
                            ? ((AdvancedControl)dataSourceControl).getDataSourceId()
                            : -1;

                    // The submit takes a list, but only this one action is put into it.
                    List<FormAction> formActions = new ArrayList<>();
                    FormAction formAction = new FormAction("submitByDatasource");
                    formAction.setCommand(control.getCustomCommand());
                    formAction.setDataSourceId(dataSourceId);
                    formActions.add(formAction);
                    parent.formSubmit(formActions);
                }
            }
        }
    }
}
