/*
 * Removes radio input values from a form before submission once their group values have been
 * updated, descending into the rows of every table value. run changes the task's form in place.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.ui.view.RadioInputManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

class PrepareRadioButtonTask extends PrepareTask {

    public PrepareRadioButtonTask(final SFormValue formValue) {
        super(formValue);
    }

    @Override
    public void run() {
        final SFormValue formValue = getFormValue();
        removeRadioInputValue(formValue);
    }

    /**
     * Strips radio input values from the form and, recursively, from every table row, each after
     * its group values are set from the checked buttons.
     */
    private static void removeRadioInputValue(final SFormValue formValue) {
        RadioInputManager.updateGroupsValue(formValue);
        // Matches are collected first and removed after the loop so the list being iterated is not
        // changed mid-loop.
        final List<SValue> values = new ArrayList<>();
        for (final SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                values.add(value);
            }
            // Each table row is handled recursively, updating its own groups and losing its own
            // radio values.
            if (value instanceof STableValueBase) {
                final STableValueBase tableValue = (STableValueBase) value;
                for (final SFormValue row : tableValue.getRows()) {
                    removeRadioInputValue(row);
                }
            }
        }
        for (final SValue radioValue : values) {
            formValue.removeValueByControlId(radioValue.getControlId());
        }
    }
}
