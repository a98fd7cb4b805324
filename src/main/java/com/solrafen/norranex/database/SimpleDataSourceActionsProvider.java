/*
 * Answers true to all three operation queries, whatever the data source, and keeps no state of its
 * own.
 */
package com.solrafen.norranex.database;

/**
 * Provider of the data sources that keep their own rows: every operation is supported.
 */
public class SimpleDataSourceActionsProvider implements DataSourceActionsProvider {

    @Override
    public boolean isHasAddCommand() {
        return true;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return true;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return true;
    }
}
