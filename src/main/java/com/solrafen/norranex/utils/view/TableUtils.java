/*
 * Recomputes the formulas of every row in a table value against the table control's column
 * controls. Each row gets the table's parent before a formulas manager is built for it, and all
 * rows share one handler whose scheduler runs on the calling thread.
 */
package com.solrafen.norranex.utils.view;

import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.tasks.FormulasCurrentThreadScheduler;
import com.solrafen.norranex.formulas.tasks.FormulasHandler;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.List;

public class TableUtils {
    public static void fullRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {

        recalculateTableRows(tableValue, tableInput);

    }

    private static void recalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {

        List<Control> controls = tableInput.getControls();

        // One handler is created and shared by every row's manager.
        FormulasHandler formulasHandler = new FormulasHandler(new FormulasCurrentThreadScheduler());


        for (SFormValue formValue : tableValue.getRows()) {

            // The parent is set before the manager is built, so it is already in place when this
            // row's formulas run.
            formValue.setParentValue(tableValue.getParentValue());

            ControlValueFormulasManager manager = new ControlValueFormulasManager(controls, formValue, formulasHandler);


            manager.recalculateAll();

       }

    }
}
