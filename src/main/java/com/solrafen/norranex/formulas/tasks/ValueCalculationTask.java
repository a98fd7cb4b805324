/*
 * Computes a control's value from a formula and merges it into the form's stored values for the
 * three value-type goals. Subclasses supply calculateFormula. recalculate runs it and passes the
 * fresh result to updateValueInFormValue. Where the form already holds a value for that control
 * ID, the result is written into that existing object, and that object is what callers get back.
 * How the merge works depends on the stored value's type and on the control's configuration.
 */
package com.solrafen.norranex.formulas.tasks;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.formulas.CalculationGoal;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

abstract class ValueCalculationTask extends BaseCalculationTask {

    ValueCalculationTask(Calculation calculation, Map<String, String> controlNames, SFormValue formValue, boolean notRecalculateParent, Integer vertexIndex) {
        super(calculation, controlNames, formValue, notRecalculateParent, vertexIndex);
    }

    @Override
    boolean canBeCalculated(CalculationGoal calculationGoal) {
        // Only the VALUE, ITEM_LIST_VALUE and DEFAULT_VALUE goals return true; any other goal
        // returns false.
        return CalculationGoal.VALUE.equals(calculationGoal) ||
                CalculationGoal.ITEM_LIST_VALUE.equals(calculationGoal) ||
                CalculationGoal.DEFAULT_VALUE.equals(calculationGoal);
    }

    @Override
    SValue recalculate(String formula, Control control, String uniqueControlId) {
        SValue result = calculateFormula(formula, control, uniqueControlId);
        return updateValueInFormValue(uniqueControlId, control, result);
    }

    private SValue updateValueInFormValue(String uniqueControlId, Control control, SValue result) {
        // When the form has no value for this control ID, the fresh result is returned as is and
        // nothing is stored here.
        SValue oldValue = getFormValue().getValueByControlId(uniqueControlId);

        if (oldValue != null) {
            String newValueText = result.getTextValue();
            boolean newEmpty = StringUtils.isEmpty(newValueText);
            // The empty flag is set before the type branches, so even the branch that returns the
            // new result leaves the old object's flag changed.
            oldValue.setEmpty(newEmpty);
            // The datasource and table checks use the control registered for the stored value's
            // own ID, while the list and table casts use the control argument.
            Control oldControl = NorranexApplication.getConfig().getControlById(oldValue.getControlId());

            if (oldValue instanceof SListValue) {
                if (!newEmpty && control instanceof MultipleChoiceList) {
                    Set<String> listData;

                    MultipleChoiceList choiceList = (MultipleChoiceList) control;

                    if (MultipleChoiceList.SelectionType.MULTIPLE.equals(choiceList.getSelectionType())) {
                        // The text is split on commas, trimmed, with empty parts dropped and
                        // first-seen order kept, so "a, b,,c" becomes {a, b, c}.
                        listData = Sets.newLinkedHashSet(Splitter.on(',').trimResults().omitEmptyStrings().split(newValueText));
                    } else {
                        // Single selection keeps the whole text as one item, so "a, b" stays a
                        // single entry.
                        listData = Sets.newLinkedHashSet();
                        listData.add(newValueText);
                    }
                    ((SListValue) oldValue).setData(listData);
                }
            } else if (oldControl instanceof DSCalculatedField && ((DSCalculatedField) oldControl).getDsFieldType().equals("datasourceitem")) {
                // For datasource-item fields the new result object itself is added to the form
                // value and returned, instead of being merged into the old one.
                getFormValue().addControlValue(result);
                return result;
            } else if (oldControl instanceof TableInput) {
                // Table data is copied into the old object only when the control has server search
                // settings; the old object is returned either way.
                if (((TableInput) control).isHasServerSearchSettings())
                    ((STableInputValue) result).copyTo((STableInputValue) oldValue);
            }else {
                oldValue.setTextValue(newValueText);
            }
            result = oldValue;
        }
        return result;
    }

    abstract SValue calculateFormula(String formula, Control control, String uniqueControlId);
}
