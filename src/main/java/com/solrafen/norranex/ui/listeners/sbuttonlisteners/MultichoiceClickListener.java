/*
 * Opens the choices dialog of a multiple-choice view when its select button is tapped. It acts
 * only when the parent view is a FormView, the config control with this id is a
 * MultipleChoiceList, and the view is an SMultiChoiceView. A wrong parent is logged; the other
 * mismatches are ignored without a message.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.ui.view.SMultiChoiceView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

import timber.log.Timber;

public class MultichoiceClickListener implements Executor {
    private String controlId;
    private View parentView;
    private SFormValue formValue;
    private List<Control> buttons;
    private SView view;

    public MultichoiceClickListener(String controlId, List<Control> buttons, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.parentView = parentView;
        this.formValue = formValue;
        this.buttons = buttons;
        this.view = view;
    }

    @Override
    public void execute() {
        if (!(parentView instanceof FormView)) {
            Timber.e("Invalid parent view for select button");
            return;
        }

        Config config = NorranexApplication.getConfig();
        // The config lookup makes sure the control id refers to a multiple-choice list before the
        // view is touched.
        if (!(config.getControlById(controlId) instanceof MultipleChoiceList)) {
            return;
        }

        if (view instanceof SMultiChoiceView) {
            ((SMultiChoiceView) view).showChoicesDialog();
        }
    }
}
