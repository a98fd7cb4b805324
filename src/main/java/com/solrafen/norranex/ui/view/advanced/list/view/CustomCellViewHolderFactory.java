/*
 * Creates cell view holders for one advanced control. The constructor builds a single formulas
 * prototype from the control's cell controls with an empty-id form value, and reads the cell width
 * and height once; every CustomCellViewHolder it creates shares that prototype, view factory and
 * background provider. Before wrapping a view, createDataHolder applies the checkbox position and
 * cell size to it. Progress rows get a ProgressViewHolder with the same background provider.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.values.SFormValue;

public class CustomCellViewHolderFactory implements CellViewHolderFactory {
    private final ControlValueFormulasManager formulasManagerPrototype;
    private AdvancedControl control;
    private CellViewBackgroundProvider backgroundProvider;
    private SViewFactory sViewFactory;

    private int cellViewWidth;
    private int cellViewHeight;

    public CustomCellViewHolderFactory(AdvancedControl control, SViewFactory viewFactory, CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = viewFactory;
        this.backgroundProvider = backgroundProvider;
        // Built once per factory; each holder copies it for every recalculation rather than
        // changing it.
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));

        // Read once here, so later changes to the control's cell size are not seen by this
        // factory.
        cellViewWidth = control.getCellViewWidth();
        cellViewHeight = control.getCellViewHeight();
    }

    @Override
    public CellViewHolder createDataHolder(ItemCellView view) {
        OverlayItemView overlay = view.findViewById(R.id.overlay);
        // When the view has no overlay, the checkbox position is not applied.
        if (overlay != null) {
            overlay.setCheckboxPosition(control.getCheckboxPosition());
        }

        view.setCellViewHeight(cellViewHeight);
        view.setCellViewWidth(cellViewWidth);

        return new CustomCellViewHolder(sViewFactory, control.getCellControls(), backgroundProvider, formulasManagerPrototype, view);
    }

    @Override
    public CellViewHolder createProgressHolder(View v) {
        return new ProgressViewHolder(backgroundProvider, v);
    }
}
