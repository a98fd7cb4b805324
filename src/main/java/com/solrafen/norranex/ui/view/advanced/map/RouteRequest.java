/*
 * Immutable holder pairing a table name with session ids; the iterable is kept as given, not
 * copied, so later changes to its source show through.
 */
package com.solrafen.norranex.ui.view.advanced.map;

/**
 * The DynamoDB table of a tracking data source and the sessions whose points are wanted.
 */
class RouteRequest {
    private final String tableName;
    private final Iterable<String> sessionIdIterable;

    RouteRequest(String tableName, Iterable<String> sessionIdIterable) {
        this.tableName = tableName;
        this.sessionIdIterable = sessionIdIterable;
    }

    String getTableName() {
        return tableName;
    }

    Iterable<String> getSessionIdIterable() {
        return sessionIdIterable;
    }
}
