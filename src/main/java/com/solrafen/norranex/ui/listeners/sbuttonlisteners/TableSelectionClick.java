/*
 * Opens a table selection screen for a control. It builds a new form value for the control, gives
 * it a parent wrapper of the current form's data source item, and copies the currently selected
 * rows into an STableSelectionValue. In data-mapping mode the rows come from the control's stored
 * selection; otherwise they come from the selection hash codes of the table input the control
 * points to. The result is pushed with ENTER_TABLE_SELECTION and the control id as
 * parentControlId, and any exception in that work is only logged.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionButtonValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;

import java.util.List;

import timber.log.Timber;

public class TableSelectionClick implements Executor {
    private Control control;
    private SFormValue formValue;

    public TableSelectionClick(Control control, SFormValue formValue) {
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        SFormValue submitValue = new SFormValue(control.getControlId());
        // With no current form value, nothing is built or pushed.
        if (formValue != null) {
            DatasourceItem item = formValue.getDatasourceItem();
            // A valid item is wrapped as the parent of the new form; otherwise an empty item is
            // used.
            submitValue.setDatasourceItem(DatasourceItem.isItemValid(item)
                    ? item.createParentWrapper()
                    : DatasourceItem.createEmpty());
            try {
                // Controls that are not table selection controls fall through without pushing
                // anything.
                if (TableSelectionControl.isTableSelectionControl(control)) {
                    TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(control);
                    STableValueBase tableValue = null;
                    List<Integer> hashCodes = null;
                    List<SFormValue> items = null;
                    if (tableSelectionControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                        // In data-mapping mode the stored value sits under this control's id,
                        // where the form keeps the selection that came back (parentControlId).
                        SValue value = formValue.getValueByControlId(control.getControlId(), true);
                        if (value instanceof STableSelectionButtonValue) {
                            tableValue = ((STableSelectionButtonValue) value).getTableSelectionValue();
                            hashCodes = ((STableSelectionValue)tableValue).getItemsHashCodes();
                            items = tableValue.getRows();
                        }
                    } else {
                        // In other modes the rows and hash codes come from the table input control
                        // named by getTableInputId. Any exception here goes to the catch below, so
                        // no form is pushed.
                        tableValue = (STableInputValue) formValue.getValueByControlId(tableSelectionControl.getTableInputId(), true);
                        hashCodes = ((STableInputValue)tableValue).getTableSelectionHashCodes();
                        items = tableValue.getRows();
                    }
                    if (tableValue != null) {
                        STableSelectionValue selectionTableValue = new STableSelectionValue(tableSelectionControl.getControlId());
                        selectionTableValue.setFields(tableSelectionControl.getFields());
                        // The selection is marked as having a condition when the control's type is
                        // INVISIBLE.
                        selectionTableValue.setHasCondition(ControlType.INVISIBLE.equals(tableSelectionControl.getControlType()));
                        // hashCodes and rows share indexes, and a null hash code skips its row.
                        // For example, codes [a, null, c] copy rows 0 and 2 with codes a and c.
                        for (int i = 0; i < hashCodes.size(); i++) {
                            if (hashCodes.get(i) != null) {
                                SFormValue sFormValue = items.get(i);
                                // Each copied row is linked back to the current form value as its
                                // parent.
                                sFormValue.setParentValue(formValue);
                                selectionTableValue.add(sFormValue, hashCodes.get(i));
                            }
                        }
                        // The selection is attached only when a table value was found. In
                        // data-mapping mode without an STableSelectionButtonValue, the form is
                        // still pushed but carries no selection.
                        submitValue.addControlValue(selectionTableValue);
                    }
                    Bundle opts = new Bundle();
                    opts.putString("parentControlId", control.getControlId());
                    NorranexApplication.getFormManager().pushFormForResult(submitValue, NavigationAction.ENTER_TABLE_SELECTION, opts);
                }
            } catch (Exception e) {
                Timber.e(e.toString());
            }
        }
    }
}
