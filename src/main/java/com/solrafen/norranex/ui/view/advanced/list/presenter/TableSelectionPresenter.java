/*
 * Adds value access to the list presenter so a table selection control can save and restore its
 * checked rows.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.values.STableSelectionValue;

/**
 * Presenter of a table selection: its checked rows are the control's value.
 */
public interface TableSelectionPresenter extends AdvancedListPresenter {

    void setValue(STableSelectionValue value);

    STableSelectionValue getValue();
}
