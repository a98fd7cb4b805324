/*
 * ORMLite maps this class to the GeotrackingLocation table, one row per stored location fix. Each
 * fix holds its position, accuracy, speed and time and is tied to its session, user, data source
 * and target table; the extra attributes go into one serialized column.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

/**
 * One collected location of a tracking session, kept until it is written to its DynamoDB table.
 */
@DatabaseTable(tableName = "GeotrackingLocation")
public class GeotrackingLocationRecord {

    /**
     * Left null on a new record; the database fills it on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "sessionId")
    private String sessionId;

    /**
     * Each fix keeps the name of the table it is meant for, as set before saving.
     */
    @DatabaseField(columnName = "dynamoTableName")
    private String dynamoTableName;

    @DatabaseField(columnName = "userId")
    private String userId;

    @DatabaseField(columnName = "dataSourceId")
    private String dataSourceId;

    /**
     * Extra attributes written with the location, keyed by attribute name.
     */
    @DatabaseField(columnName = "dataMapping", dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> dataMapping;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    /**
     * Primitive columns such as accuracy and speed read 0 when never set, the same as a measured
     * zero.
     */
    @DatabaseField(columnName = "accuracy")
    private float accuracy;

    @DatabaseField(columnName = "speed")
    private float speed;

    /**
     * Time of the fix in milliseconds since the epoch (UTC).
     */
    @DatabaseField(columnName = "utcTime")
    private long utcTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public void setDynamoTableName(String dynamoTableName) {
        this.dynamoTableName = dynamoTableName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Returns the stored map itself, null until set. The field is a HashMap because the
     * SERIALIZABLE column needs a Serializable type, which Map is not, so the setter also takes a
     * HashMap.
     */
    public Map<String, String> getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(HashMap<String, String> dataMapping) {
        this.dataMapping = dataMapping;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }
}
