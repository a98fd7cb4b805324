/*
 * Holds one table name behind a plain getter and setter; it is null until set, and no value is
 * checked.
 */
package com.solrafen.norranex.database;

/**
 * The DynamoDB table that stores the points of a geotracking data source.
 */
public class DataSourceGeotrackingDynamoDbSettings {

    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
