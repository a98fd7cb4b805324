/*
 * Groups the interfaces that an advanced list's cells rely on. EditPermissions is asked per
 * DatasourceItem, and Listener reports cell events to the list by adapter position.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

/**
 * Adapter of the cells of an advanced list; rows are told apart by their adapter position.
 */
public interface CellViewAdapter {

    /**
     * Which rows the user may edit or delete.
     */
    interface EditPermissions {
        boolean isAllowItemEdit(DatasourceItem item);

        boolean isAllowItemDelete(DatasourceItem item);
    }

    /**
     * What the cells report to the list.
     */
    interface Listener {
        void onItemClick(int position);

        void onItemDelete(int position);

        void onItemEdit(int position);

        void onItemCheck(int position, boolean isChecked);

        /**
         * Also passes the form value and the control view of the button tapped inside the cell.
         */
        void onSButtonClicked(int position, SFormValue sFormValue, SView sView);
    }
}
