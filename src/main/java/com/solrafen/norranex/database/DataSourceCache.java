/*
 * Select results are stored and found again by their query object, and entries can be dropped per
 * data source id or all at once.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;

/**
 * Memory cache of select results keyed by query.
 */
public interface DataSourceCache {

    void put(SelectDataQuery query, DataSourceSelectResult value);

    /**
     * Drops every cached select of the data source, after any change to its rows.
     */
    void removeByDataSourceId(int id);

    /**
     * Returns null when nothing usable is cached for the query.
     */
    DataSourceSelectResult get(SelectDataQuery query);

    void clear();
}
