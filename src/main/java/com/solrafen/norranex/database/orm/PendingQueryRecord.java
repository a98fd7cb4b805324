/*
 * Maps one row of the PendingQueries table through OrmLite annotations. The public constructor
 * makes a new record that is not finished and stamps it with the current time. OrmLite uses the
 * package-private no-argument constructor when it reads rows back and fills the fields itself.
 * Callers can read back the query and its shadow result, and can only set the finished flag.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceOperationResult;

import java.util.Date;

/**
 * A changing query made while offline, queued until DatasourceSynchronizer sends it. The query
 * and the result it had on the local copy are kept as serialized blobs.
 */
@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {

    /**
     * generatedId makes the database assign the key on insert, so a newly constructed record holds
     * null here until OrmLite fills it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Stored as Java-serialized bytes, so a change to the serialized form of DataQueryBase classes
     * affects reading rows written before.
     */
    @DatabaseField(columnName = "query", dataType = DataType.SERIALIZABLE)
    private DataQueryBase query;

    /**
     * For an add, holds the temporary primary key the row got in the shadow copy.
     */
    @DatabaseField(columnName = "shadowResult", dataType = DataType.SERIALIZABLE)
    private DataSourceOperationResult shadowResult;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "finished")
    private boolean finished;

    /**
     * For OrmLite, which fills the fields when it loads a row.
     */
    PendingQueryRecord() {
    }

    public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult) {
        this.query = query;
        this.shadowResult = shadowResult;
        // The time comes from the device clock when the object is built, not when the row is
        // inserted.
        this.createdAt = new Date();
        this.finished = false;
    }

    public DataQueryBase getQuery() {
        return query;
    }

    public DataSourceOperationResult getShadowResult() {
        return shadowResult;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
