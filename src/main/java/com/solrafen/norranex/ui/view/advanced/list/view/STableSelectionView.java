/*
 * Presents a table-selection control as a checkable advanced list whose checked rows form an
 * STableSelectionValue held by the presenter. Each change path (data load, setValue, a row check,
 * select-all or the Clear menu item) reads or writes that value through the presenter and then
 * reports it with notifyValueChanged. Row checks, select-all and Clear also fire the user input
 * listener. Multiple-selection mode adds a select-all control to the toolbar and registers the
 * select-all observer.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.TableSelectionPresenter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.STableSelectionValue;

import java.util.ArrayList;
import java.util.List;

public final class STableSelectionView extends SAdvancedListView<STableSelectionValue> implements SCanBeChanged, WantToAppMenu {

    private UserInputListener userInputListener;

    public STableSelectionView(Context context) {
        super(context);
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        View toolBarLayout = super.getToolbarLayout(inflater);
        // 4 shows the select-all control, 0 shows none
        setToolbarMode(getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE ? 4 : 0);
        return toolBarLayout;
    }

    @Override
    public boolean needAdjustHeight() {
        return true;
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        // After loading, the presenter's value is read and set back into it, then reported, so
        // listeners see the value as it stands after the load.
        STableSelectionValue value = getValue();
        getPresenter().setValue(value);
        notifyValueChanged(value);
    }

    @Override
    public void initAdapter(CheckableDataProvider<DatasourceItem> dataCallback, CellViewAdapter.EditPermissions permissions) {
        super.initAdapter(dataCallback, permissions);
        // Selection setup runs after the base adapter setup on every initAdapter call.
        setupSelectionMode();
    }

    private void setupSelectionMode() {
        boolean isMultiMode = getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE;
        if (isMultiMode) {
           registerSelectAllObserver();
        }
        // Single and multiple mode both use transparent selection cells; only multiple mode gets
        // the select-all observer.
        getAdapter().setCellViewState(CellViewState.TRANSPARENT_SELECTION);
    }

    @Override
    public STableSelectionValue getValue() {
        return getPresenter().getValue();
    }

    @Override
    public void setValue(STableSelectionValue value) {
        getPresenter().setValue(value);
        notifyValueChanged(value);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        super.onItemCheck(position, isChecked);
        // The value is reported after the base class handles the check, and then the check counts
        // as user input.
        notifyValueChanged(getValue());
        fireUserInput();
    }

    @Override
    public void setUserInputListener(UserInputListener l) {
        this.userInputListener = l;
    }

    @Override
    protected TableSelectionPresenter getPresenter() {
        return (TableSelectionPresenter) super.getPresenter();
    }

    @Override
    public void onSelectAll(boolean isSelect) {
        selectAll(isSelect);
    }

    @Override
    public void selectAll(boolean isSelect) {
        // User input is signalled before the selection changes, while the value notification
        // follows the change.
        fireUserInput();
        super.selectAll(isSelect);
        notifyValueChanged(getValue());
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown so that no user input is reported during or after it.
        userInputListener = null;
        super.onDestroyView();
    }

    private void fireUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private TableSelectionControl getTableSelectionControl() {
        return (TableSelectionControl) getAdvancedControl();
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        TableSelectionControl tableSelectionControl = getTableSelectionControl();
        // Only full-screen controls get a Clear item; it deselects everything through
        // selectAll(false), so it also counts as user input. Other control types get an empty
        // list.
        boolean isFullScreenMode = ControlType.FULL_SCREEN.equals(tableSelectionControl.getControlType());
        List<CustomMenuItem> menuItems = new ArrayList<>();
        if (isFullScreenMode) {
            menuItems.add(new CustomMenuItem(Utils.getLocalString("clearButton", "Clear"), () ->selectAll(false)));
        }
        return menuItems;
    }
}
