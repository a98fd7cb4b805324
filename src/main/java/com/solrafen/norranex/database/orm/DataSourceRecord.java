/*
 * Gives read access to a row's data source, user, key and last update time, and replaces its field
 * values only by passing a whole map.
 */
package com.solrafen.norranex.database.orm;

import java.util.Date;
import java.util.Map;

/**
 * One stored data-source row, local or shadow copy, with its field values as a map.
 */
public interface DataSourceRecord {

    Integer getDataSourceId();

    Integer getNorranexUserId();

    String getNorranexPrimaryKey();

    Date getNorranexLastUpdate();

    /**
     * Returns a new map each call; changes reach the record only through setDataMap.
     */
    Map<String, String> getDataMap();

    void setDataMap(Map<String, String> fields);
}
