/*
 * Runs manual recalculation of the fields listed by a calculate button. Inside a FormView it
 * reuses that view's formula manager. Otherwise it builds a fresh ControlValueFormulasManager over
 * the given controls and form value, enables it, and registers itself as the listener. Each
 * recalculated value then comes back through valueRecalculated and is written into formValue.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public class CalculateButtonListener implements ResultHandler.OnValueRecalculatedListener, Executor {

    private CalculateButton calculateButton;
    private View parentView;
    private List<Control> controls;
    private SFormValue formValue;

    public CalculateButtonListener(CalculateButton calculateButton, View parentView, List<Control> controls, SFormValue formValue) {
        this.calculateButton = calculateButton;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        if (formValue != null) {
            SValue targetValue = formValue.getValueByControlId(controlId);
            // Each result is copied as text, and the target is marked non-empty so it counts as
            // filled.
            targetValue.setEmpty(false);
            targetValue.setTextValue(value.getTextValue());
        }
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            ControlValueFormulasManager valueFormulasManager = ((FormView) parentView).getFormulasManager();
            valueFormulasManager.recalculateCalcManual(calculateButton.getCalculatedFieldsId(), null);
        } else {
            // The standalone manager is enabled and given this listener before the recalculation
            // call, so its results reach valueRecalculated. The null second argument is passed on
            // both paths alike.
            ControlValueFormulasManager valueFormulasManager = new ControlValueFormulasManager(controls, formValue);
            valueFormulasManager.setEnabled(true);
            valueFormulasManager.setValueRecalculatedListener(this);
            valueFormulasManager.recalculateCalcManual(calculateButton.getCalculatedFieldsId(), null);
        }
    }
}
