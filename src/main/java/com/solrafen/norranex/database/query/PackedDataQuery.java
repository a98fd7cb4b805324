/*
 * Bundles several queries into one, each stored under an id from Utils.guid; addQuery returns that
 * id, which the caller needs to find the query in getQueries later.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PackedDataQuery extends DataQueryBase {

    private static final long serialVersionUID = -9139503807574675949L;
    private Map<String, DataQueryBase> queries;

    public PackedDataQuery() {
        queries = new HashMap<>();
    }

    public Map<String, DataQueryBase> getQueries() {
        return queries;
    }

    public String addQuery(DataQueryBase query) {
        String id = Utils.guid();
        queries.put(id, query);
        return id;
    }
}
