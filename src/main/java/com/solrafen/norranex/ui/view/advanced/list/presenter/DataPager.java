/*
 * Declares a generic pager: nextPage fetches a page, hasNextPage tells whether to call again, and
 * changeQuery restarts.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import io.reactivex.Single;

import java.util.List;

/**
 * Pages through the results of a query Q, one page of T at a time.
 */
public interface DataPager<T, Q> {

    Single<List<T>> nextPage();

    boolean hasNextPage();

    /**
     * Starts over with this query; false when the change was ignored.
     */
    boolean changeQuery(Q query);
}
