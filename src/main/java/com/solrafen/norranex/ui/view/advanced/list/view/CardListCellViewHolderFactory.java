/*
 * Creates card-style row holders for an advanced list control. Setup work shared by every row is
 * done once in the constructor: the formulas manager prototype and the configured cell width and
 * height. Each created data holder reuses these values. Progress rows get a plain
 * ProgressViewHolder with the same background provider.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.values.SFormValue;

public class CardListCellViewHolderFactory implements CellViewHolderFactory {
    private AdvancedControl control;

    private SViewFactory sViewFactory;
    private CellViewBackgroundProvider backgroundProvider;

    /**
     * Built once over the control's cell controls with an empty-id form value; the same instance
     * is handed to every holder this factory creates.
     */
    private final ControlValueFormulasManager formulasManagerPrototype;

    private int cellViewWidth;
    private int cellViewHeight;

    public CardListCellViewHolderFactory(AdvancedControl control,
                                             SViewFactory viewFactory,
                                             CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = viewFactory;
        this.backgroundProvider = backgroundProvider;
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
        cellViewWidth = control.getCellViewWidth();
        cellViewHeight = control.getCellViewHeight();
    }

    /**
     * Sizes the inflated cell from the control's configuration before the holder builds its layout
     * inside it.
     */
    @Override
    public CellViewHolder createDataHolder(ItemCellView itemView) {
        itemView.setCellViewHeight(cellViewHeight);
        itemView.setCellViewWidth(cellViewWidth);
        return new CardListCellViewHolder(sViewFactory, control.getCellControls(), backgroundProvider, formulasManagerPrototype, itemView);
    }

    @Override
    public CellViewHolder createProgressHolder(final View progressView) {
        return new ProgressViewHolder(backgroundProvider, progressView);
    }
}
