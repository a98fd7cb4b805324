/*
 * Holds the loaded rows in order and notifies registered DataSetObservers when they change. Check
 * state is delegated to an optional CheckManager that is set after construction.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSourceDataProvider implements CheckableDataProvider<DatasourceItem> {

    private DataSetObservable observable = new DataSetObservable();
    protected List<DatasourceItem> availableItems = new ArrayList<>();
    private CheckManager<DatasourceItem> checkManager;

    public void setCheckManager(CheckManager<DatasourceItem> checkManager) {
        this.checkManager = checkManager;
    }

    @Override
    public DatasourceItem getItem(int position) {
        // A position at or past the end returns null; a negative position reaches List.get and
        // throws.
        if (position < availableItems.size()) {
            return availableItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return availableItems.size();
    }

    @Override
    public boolean isItemChecked(int position) {
        // Without a check manager, every position reads as unchecked.
        if (checkManager == null) {
            return false;
        } else {
            DatasourceItem item = getItem(position);
            return item != null && checkManager.isItemChecked(item);
        }
    }

    public List<DatasourceItem> getItems() {
        // Read-only view over the live list, so rows added later show through it.
        return Collections.unmodifiableList(availableItems);
    }

    protected void remove(DatasourceItem item) {
        availableItems.remove(item);
        // Removal and addition send notifyChanged, while clear sends notifyInvalidated, which
        // marks the data as no longer valid.
        observable.notifyChanged();
    }

    protected void clear() {
        availableItems.clear();
        observable.notifyInvalidated();
    }

    public void addItems(List<DatasourceItem> items) {
        // Appends without removing duplicates, so a page added twice appears twice.
        availableItems.addAll(items);
        observable.notifyChanged();
    }

    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterAll() {
        observable.unregisterAll();
    }

}
