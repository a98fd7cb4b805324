/*
 * Item edit view whose add and edit ignore their arguments and do nothing.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;

public class EmptyItemEditView implements ItemEditView {
    @Override
    public void add(DatasourceItem item, DatasourceItem parentItem) {

    }

    @Override
    public void edit(DatasourceItem item, DatasourceItem parentItem) {

    }
}
