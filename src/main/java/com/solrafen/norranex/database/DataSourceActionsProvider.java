/*
 * Three yes-or-no queries, one each for add, update and delete.
 */
package com.solrafen.norranex.database;

/**
 * Tells which changing operations a data source supports.
 */
public interface DataSourceActionsProvider {

    boolean isHasAddCommand();

    boolean isHasUpdateCommand();

    boolean isHasDeleteCommand();
}
