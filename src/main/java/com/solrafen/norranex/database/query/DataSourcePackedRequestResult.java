/*
 * Collects the per-query outcomes of one packed request in two maps keyed by query id: results for
 * queries that succeeded and errors for those that did not. Putting an id again replaces its
 * earlier entry in that map.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.network.exceptions.NorranexApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of a packed request, keyed by the id each query was sent with. A query the server
 * answered with an error has no result, only an entry among the unprocessed items.
 */
public class DataSourcePackedRequestResult extends DataSourceOperationResult {

    private static final long serialVersionUID = -3356128690164713005L;

    private final Map<String, DataSourceOperationResult> resultsMap = new HashMap<>();
    private final Map<String, NorranexApiException> unprocessedItems = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so changes made by callers show here.
     */
    public Map<String, DataSourceOperationResult> getResultsMap() {
        return resultsMap;
    }

    /**
     * Null for an id with no result, and that includes ids the server answered with an error.
     */
    public DataSourceOperationResult getResultFor(String queryId) {
        return resultsMap.get(queryId);
    }

    public void setResultFor(String queryId, DataSourceOperationResult result) {
        resultsMap.put(queryId, result);
    }

    public void addUnprocessedItem(String queryId, NorranexApiException error) {
        unprocessedItems.put(queryId, error);
    }
}
