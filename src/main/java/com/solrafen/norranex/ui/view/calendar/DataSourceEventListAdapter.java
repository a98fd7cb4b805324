/*
 * Adapts a data-source provider to the calendar's event list by converting its items to events and
 * keeping, for each event, the provider index it came from. The list is rebuilt on each change or
 * invalidation from the provider and stays empty until the first such notification.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.database.DataSetObserver;

import com.solrafen.norranex.calendar.BaseEventListAdapter;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;

import java.util.ArrayList;

public class DataSourceEventListAdapter extends BaseEventListAdapter {

    private final EventItemTransformer transformer;
    private final DataSourceDataProvider dataProvider;
    private final ArrayList<EventItem> items;
    /**
     * Parallel to items, since items the transformer rejects leave gaps: provider items 0, 1, 2
     * with item 1 rejected give two events and positions [0, 2].
     */
    private final ArrayList<Integer> providerPositions = new ArrayList<>();

    public DataSourceEventListAdapter(final DataSourceDataProvider dataProvider, EventItemTransformer transformer) {
        this.dataProvider = dataProvider;
        // The observer field is already set here because Java runs field initializers before the
        // constructor body, whatever their order in the source.
        this.dataProvider.registerObserver(observer);
        this.transformer = transformer;
        this.items = new ArrayList<>();
    }

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }

        @Override
        public void onInvalidated() {
            updateItems();
        }
    };

    private void updateItems() {
        this.items.clear();
        this.providerPositions.clear();
        int providerPosition = 0;
        for (DatasourceItem item : this.dataProvider.getItems()) {
            EventItem eventItem = this.transformer.transform(item);
            if(eventItem != null) {
                this.items.add(eventItem);
                this.providerPositions.add(providerPosition);
            }
            providerPosition++;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EventItem getItem(int position) {
        EventItem result = items.get(position);
        // Selection is looked up by the provider position recorded for this item.
        result.setSelected(dataProvider.isItemChecked(providerPositions.get(position)));
        return result;
    }
}
