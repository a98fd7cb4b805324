/*
 * Recalculates formulas for each row of a multiline entry. It pools the form's controls with the
 * cell controls and shares one FormulasHandler, backed by the shared thread-pool scheduler, across
 * every recalculation. Each row gets its own ControlValueFormulasManager for its form value.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.tasks.FormulasHandler;
import com.solrafen.norranex.formulas.tasks.FormulasThreadPoolScheduler;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.ArrayList;
import java.util.List;

class MultilineEntryFormulasManager {

    private final List<Control> controls;
    private final FormulasHandler formulasHandler;

    public MultilineEntryFormulasManager(List<Control> cellControls, List<Control> formControls) {
        // Form controls come first and cell controls are appended. A null or empty cell list is
        // skipped, but formControls must be non-null for the ArrayList copy.
        controls = new ArrayList<>(formControls);
        if (cellControls != null && !cellControls.isEmpty()) {
            controls.addAll(cellControls);
        }

        formulasHandler = new FormulasHandler(FormulasThreadPoolScheduler.getInstance());
    }

    public void recalculateAll(List<STableInputValue.TableRow> tableRows) {
        for (STableInputValue.TableRow tableRow : tableRows) {
            recalculate(tableRow.getRow());
        }
    }

    public void recalculate(SFormValue formValue) {
        final ControlValueFormulasManager controlValueFormulasManager = new ControlValueFormulasManager(controls, formValue, formulasHandler);
        // The flag is set before recalculateAll, so it holds for the whole run on this row.
        controlValueFormulasManager.setNotRecalculateParent(true);
        controlValueFormulasManager.recalculateAll();
    }
}
