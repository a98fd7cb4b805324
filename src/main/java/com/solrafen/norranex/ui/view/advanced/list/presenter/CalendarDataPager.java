/*
 * Overrides nextPage so that consecutive pages from DataSourceDataPager are merged into one list.
 * It recurses until the pager reports no next page or a page comes back empty, and the merged list
 * keeps fetch order.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of a calendar: its query covers one month, and a page is the whole month, fetched page
 * after page of the data source until its total is reached, so every event of the month is shown
 * at once.
 */
public class CalendarDataPager extends DataSourceDataPager {

    public CalendarDataPager(DataSourceInteractor interactor) {
        super(interactor);
    }

    @Override
    public Single<List<DatasourceItem>> nextPage() {
        return super.nextPage().flatMap(items -> {
            // An empty page ends the month too, so a total the server overstates cannot loop.
            if (items.isEmpty() || !hasNextPage()) {
                return Single.just(items);
            }
            // Calls this overridden nextPage, so the recursion goes on. For example, pages of 50,
            // 50 and 20 rows, with no next page after the third, yield one list of 120.
            return nextPage().map(more -> {
                List<DatasourceItem> all = new ArrayList<>(items);
                all.addAll(more);
                return all;
            });
        });
    }
}
