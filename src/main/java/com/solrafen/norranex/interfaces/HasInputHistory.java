/*
 * Lets a view store, list and remove its past entries and hand them to a filtering adapter; adding
 * takes the value itself, removing takes a position.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

/**
 * An input view that offers the values entered before in it.
 */
public interface HasInputHistory {

    void setHistoryEnabled(boolean historyEnabled);

    boolean isHistoryEnabled();

    void setHistoryAdapter(FilteredItemsAdapterBase adapter);

    List<String> getHistoryItems();

    void addHistoryItem(String itemValue);

    void removeHistoryItem(int itemPosition);

    String getCurrentValue();
}
