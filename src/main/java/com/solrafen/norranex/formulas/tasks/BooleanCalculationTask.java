/*
 * Handles the enable, show and show-list goals by running the shared substitution pipeline with
 * DataType.BOOLEAN. The resulting text is wrapped, unconverted, in a new SValue for the
 * calculation's control id.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.formulas.CalculationGoal;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.Map;

class BooleanCalculationTask extends BaseCalculationTask {

    BooleanCalculationTask(Calculation calculation,
                           Map<String, String> controlNames,
                           SFormValue formValue,
                           boolean notRecalculateParent,
                           Integer index) {
        super(calculation, controlNames, formValue, notRecalculateParent, index);
    }

    @Override
    boolean canBeCalculated(CalculationGoal goal) {
        return CalculationGoal.ENABLE.equals(goal)
                || CalculationGoal.SHOW.equals(goal)
                || CalculationGoal.SHOW_LIST.equals(goal);
    }

    @Override
    SValue recalculate(String formula, Control control, String controlId) {
        // An empty string from a failed SUM is stored as the value's text unchanged.
        String result = recalculate(formula, DataType.BOOLEAN);
        SValue value = new SValue(controlId);
        value.setTextValue(result);
        return value;
    }
}
