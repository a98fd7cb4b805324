/*
 * Opens the add or update form configured on an advanced control for a datasource item. Both paths
 * tag the item with the control's datasource id and parent, wrap it in a form value with the
 * matching mode, and push it through the form manager with the control id passed as
 * parentControlId.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SFormValue;

public class DefaultItemEditView implements ItemEditView {
    private AdvancedControl control;

    public DefaultItemEditView(AdvancedControl control) {
        this.control = control;
    }

    @Override
    public void add(DatasourceItem item, DatasourceItem parentItem) {
        SFormValue formValue = createFormValue(item, parentItem, control.getAddFormControlId());
        formValue.setMode(SFormValue.MODE_ADD);
        show(formValue);
    }

    @Override
    public void edit(DatasourceItem item, DatasourceItem parentItem) {
        SFormValue formValue = createFormValue(item, parentItem, control.getUpdateFormControlId());
        formValue.setMode(SFormValue.MODE_EDIT);
        show(formValue);
    }

    private void show(SFormValue formValue) {
        Bundle bundle = new Bundle();
        // parentControlId tells the pushed form which advanced control opened it.
        bundle.putString("parentControlId", control.getControlId());
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    private SFormValue createFormValue(DatasourceItem item, DatasourceItem parentItem, String controlId) {
        // Changes the caller's item in place, so the item must not be null and keeps this
        // datasource id and parent afterwards.
        item.setDataSourceId(control.getDataSourceId());
        item.setParentItem(parentItem);
        SFormValue formValue = new SFormValue(controlId);
        formValue.setDatasourceItem(item);
        return formValue;
    }
}
