/*
 * Implementations get one call per change, with the data source id, a Reason naming the kind of
 * change and, when known, the keys and values involved.
 */
package com.solrafen.norranex.database;

import java.util.List;
import java.util.Map;

/**
 * Told by DataSourceManager when rows of a data source it registered for change, so it can reload.
 */
public interface DataSourceInvalidateListener {

    enum Reason {
        RECORD_ADDED,
        RECORD_UPDATED,
        RECORD_DELETED,
        UNKNOWN
    }

    /**
     * affectedRecordsPrimaryKeys may be null or empty when the changed rows are not known; values
     * holds the values that were written, empty for deletes.
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values);
}
