/*
 * Holds the id of the data source that stores the points, behind a plain getter and setter; it
 * reads 0 until set.
 */
package com.solrafen.norranex.database;

/**
 * A geotracking data source keeps its points in a DynamoDB data source, named by id.
 */
public class DataSourceGeotrackingSettings {

    private int dynamoDataSourceId;

    public int getDynamoDataSourceId() {
        return dynamoDataSourceId;
    }

    public void setDynamoDataSourceId(int dynamoDataSourceId) {
        this.dynamoDataSourceId = dynamoDataSourceId;
    }
}
