/*
 * Declares the add and edit entry points, each given the row and its parent row.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;

/**
 * Opens the add or edit form of a list row.
 */
public interface ItemEditView {

    void add(DatasourceItem item, DatasourceItem parentItem);

    void edit(DatasourceItem item, DatasourceItem parentItem);
}
