/*
 * Declares two holder constructors: data rows wrap an ItemCellView and the loading row wraps any
 * View.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

/**
 * Makes the holders of an advanced list: one per data row and one for the loading row.
 */
public interface CellViewHolderFactory {

    CellViewHolder createDataHolder(ItemCellView itemView);

    CellViewHolder createProgressHolder(View progressView);
}
