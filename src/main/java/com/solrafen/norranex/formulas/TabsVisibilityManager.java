/*
 * Computes visibility for tab controls from their viewing formulas. The constructor scans the
 * controls once and keeps a SHOW calculation for each TAB control that has a viewing formula.
 * recalculateAll then evaluates every kept formula as a boolean expression through FormulasEngine
 * and returns a map from control id to visibility. A tab without a formula, or one whose result
 * comes back null, has no key in the map.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.Formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class TabsVisibilityManager {
    private List<Calculation> calculations;

    public TabsVisibilityManager(Collection<Control> controls) {
        init(controls);
    }

    private void init(Collection<Control> controls) {
        calculations = new ArrayList<>();

        for (final Control control : controls) {
            if (control.getControlView() == Control.ControlView.TAB) {
                Formula formula = control.getViewingFormula();
                // A tab without a viewing formula gets no calculation, so it never appears in
                // recalculateAll's result.
                if (formula == null) {
                    continue;
                }
                Calculation calc = new Calculation();
                calc.setGoal(CalculationGoal.SHOW);
                calc.setControl(control);
                calc.setFormula(formula);
                calc.setControlId(control.getControlId());
                calculations.add(calc);
            }
        }
    }

    /**
     * Every call re-evaluates all stored formulas from scratch; if two tabs share a control id,
     * the later one overwrites the earlier entry.
     */
    public Map<String, Boolean> recalculateAll() {
        Map<String, Boolean> visibilityMap = new HashMap<>();
        for (Calculation calc : calculations) {
            Boolean result = calculate(calc);
            if (result != null) {
                visibilityMap.put(calc.getControlId(), result);
            }
        }
        return visibilityMap;
    }

    private Boolean calculate(Calculation calculation) {
        Formula formula = calculation.getFormula();
        // The formula text goes straight to FormulasEngine with no variable, SUM, TOTAL or
        // PRIMARYKEY substitution, unlike the task pipeline in BaseCalculationTask.
        String preparedExpression = FormulasEngine.executeExpression(formula.getFormula(), DataType.BOOLEAN);

        Boolean isVisible = FormulasUtils.getBooleanFormulaResult(preparedExpression, formula);
        Timber.d("calculate: id = " + calculation.getControlId() + ", value = " + isVisible);
        return isVisible;
    }
}
