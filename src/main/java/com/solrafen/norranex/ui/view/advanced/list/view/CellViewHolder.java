/*
 * Base holder for rows of an advanced list. It carries a background provider for per-position
 * backgrounds and a CellViewListener that the adapter installs after creation. Subclasses
 * implement binding, state display and calculations, and report user actions through the listener.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

public abstract class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {
    /**
     * Null until the adapter calls setListener, so subclasses must check it before forwarding
     * events.
     */
    protected CellViewListener listener;
    protected CellViewBackgroundProvider backgroundProvider;

    public CellViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(itemView);
        this.backgroundProvider = backgroundProvider;
    }

    public void setListener(CellViewListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter passes null for non-data rows, such as the progress row.
     */
    public abstract void setValues(SFormValue sFormValue, int position);

    public abstract void setState(CellViewState state, boolean isSelected, CellViewAdapter.EditPermissions editPermissions);

    public abstract void performCalculations(String controlId);

    /**
     * Callbacks from a row to its adapter; the holder passes itself so the adapter can resolve the
     * current position.
     */
    interface CellViewListener {
        void onClick(CellViewHolder holder);

        void onDeleteClick(CellViewHolder holder);

        void onEditClick(CellViewHolder holder);

        void onCheckChanged(CellViewHolder holder, boolean isChecked);

        void onSButtonClicked(CellViewHolder holder, SFormValue sFormValue, SView sView);
    }
}
