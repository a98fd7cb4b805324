/*
 * Value calculation for controls that filter data on the server. Before computing, it fills the
 * control's filter values stored under this task's key from data-source fields, parent form values
 * or other controls. It then picks a result by control type: a fresh refresh for data-source
 * calculated fields and server-searched table inputs, the control id for advanced controls, the
 * stored form value for other table inputs, and the control's label otherwise. The key also takes
 * part in equals and hashCode.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class ServerFilteredControlCalculationTask extends ValueCalculationTask {
    /**
     * Selects which filter-value set on the control is read and written, and is passed to the
     * refresh calls.
     */
    private String key;

    ServerFilteredControlCalculationTask(Calculation calculation, Map<String, String> controlNames,
                                         SFormValue formValue, boolean notRecalculateParent, String key, Integer vertexIndex) {
        super(calculation, controlNames, formValue, notRecalculateParent, vertexIndex);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    SValue calculateFormula(String formula, Control currentControl, String finalControlId) {
        // The cast relies on the control implementing ServerFilteredControl, which
        // DefaultSessionExecutor checks before creating this task; filters are set first so they
        // are in place before any refresh below.
        assignReplaceValuesToFilter((ServerFilteredControl) currentControl);
        // The first matching type wins, so a control of several of these types follows the
        // earliest branch.
        if (currentControl instanceof DSCalculatedField) {
            return calculateInDataSource(currentControl.getControlId());
        } else if (currentControl instanceof AdvancedControl) {
            // An advanced control yields an SValue carrying only its id, with no text set.
            return new SValue(currentControl.getControlId());
        } else if(currentControl instanceof TableInput) {
            TableInput tableInput = (TableInput) currentControl;
            // Without server search, the stored form value is returned as it is, or a bare SValue
            // for finalControlId when nothing is stored.
            if(!tableInput.isHasServerSearchSettings()) {
               SValue value = getFormValue().getValueByControlId(finalControlId);
               return value == null ? new SValue(finalControlId) : value;
            }else{
               return calculateInDataSourceTableInput(currentControl.getControlId());
            }

        } else {
            // The fallback result is the control's label as text.
            String value = currentControl.getLabel();
            SValue res = new SValue(currentControl.getControlId());
            res.setTextValue(value);
            return res;
        }
    }

    private void assignReplaceValuesToFilter(ServerFilteredControl control) {
        if (control == null) {
            return;
        }
        List<String> filterVariables = control.getFilterVariables();
        if (filterVariables == null) {
            return;
        }
        String key = getKey();
        // Values already stored under this key are updated in place, so a variable that does not
        // resolve keeps its earlier value; a null map starts empty.
        HashMap<String, SValue> filterValues = control.getFilterValues(key);
        if (filterValues == null) {
            filterValues = new HashMap<>();
        }
        for (String variable : filterVariables) {
            // Checks run in order: data-source reference, then parent form value, then control
            // name; for example, a control name maps to that control's id, whose current form
            // value is stored.
            if (isDsFieldValue(variable)) {
                BaseCalculationTask.DSFormulaValue formulaValue = FormulasHelper.getFormulaValueFromItem(variable, getFormValue().getDatasourceItem());
                if (formulaValue != null) {
                    filterValues.put(variable, formulaValue.value);
                }
            } else if (isParentFormValue(variable)) {
                SValue parentFieldValue = getParentFieldValue(variable, getFormValue());
                if (parentFieldValue != null) {
                    filterValues.put(variable, parentFieldValue);
                }
            } else if (getControlNames().containsKey(variable)) {
                String otherControlId = getControlNames().get(variable);
                SValue fieldValue = getFormValue().getValueByControlId(otherControlId);
                // The value is stored even when it is null.
                filterValues.put(variable, fieldValue);
            }
        }
        control.setFilterValues(filterValues, key);
    }

    /**
     * A variable is taken as a data-source reference whenever it starts with "current" or
     * "parent".
     */
    private boolean isDsFieldValue(String fieldPrefix) {
        return fieldPrefix.startsWith("current") || fieldPrefix.startsWith("parent");
    }

    /**
     * The stored value, or a bare SValue when none exists, seeds a refresh with caching turned
     * off; the refreshed value is the result.
     */
    private SValue calculateInDataSource(String finalControlId) {
        SValue value = getFormValue().getValueByControlId(finalControlId);
        SValue emptyValue = value == null ? new SValue(finalControlId) : value;
        DSCalculatedFieldView.RefreshTask refreshTask = new DSCalculatedFieldView.RefreshTask(emptyValue);
        refreshTask.setAllowCache(false);
        return refreshTask.refresh(getKey());
    }

    /**
     * Like calculateInDataSource, but it also passes the form's data-source item and leaves the
     * refresh cache setting at its default.
     */
    private SValue calculateInDataSourceTableInput(String finalControlId) {
        SValue value = getFormValue().getValueByControlId(finalControlId);
        SValue emptyValue = value == null ? new SValue(finalControlId) : value;
        STableInputView.RefreshTask refreshTask = new STableInputView.RefreshTask(emptyValue);
        return refreshTask.refresh(getKey(), getFormValue().getDatasourceItem());
    }


    /**
     * Two tasks are equal only when the superclass fields match and the keys match, with null keys
     * counting as equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerFilteredControlCalculationTask)) return false;
        if (!super.equals(o)) return false;
        ServerFilteredControlCalculationTask that = (ServerFilteredControlCalculationTask) o;
        return Objects.equals(getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getKey());
    }

}
