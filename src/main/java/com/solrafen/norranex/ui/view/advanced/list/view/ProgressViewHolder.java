/*
 * A cell holder whose only work is giving its view the background that the provider returns for
 * its position. State, button clicks and calculations are ignored, and clicks are reported as not
 * handled.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

public class ProgressViewHolder extends CellViewHolder {

    public ProgressViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(backgroundProvider, itemView);
    }

    @Override
    public void setValues(SFormValue formValue, int position) {
        // The background is set again on every bind because the provider chooses it by position.
        itemView.setBackground(backgroundProvider.getBackground(position));
    }

    @Override
    public void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions) {

    }

    @Override
    public boolean onSButtonClick(SView button) {
        return false;
    }

    @Override
    public void performCalculations(String controlId) {

    }
}
