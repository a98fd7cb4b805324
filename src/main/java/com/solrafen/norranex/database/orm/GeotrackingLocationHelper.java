/*
 * Opens the "geotracking" SQLite database, which holds GeotrackingLocationRecord rows, and creates
 * their table on first use. Any schema version change drops the table and rebuilds it, discarding
 * every stored location. A single DAO, created on first need, serves every operation: fetching
 * rows for one dynamoTableName value, listing the distinct names, inserting one row and deleting a
 * batch.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class GeotrackingLocationHelper extends OrmLiteSqliteOpenHelper {


    /**
     * The application context keeps the helper from holding a shorter-lived context. Raising the
     * version number 8 triggers onUpgrade, which empties the table.
     */
    public GeotrackingLocationHelper(Context context) {
        super(context.getApplicationContext(), "" + "geotracking", null, 8);

    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GeotrackingLocationRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Passing true ignores errors if the table is already missing, so the rebuild still runs.
        // Every collected location is lost.
        try {
            TableUtils.dropTable(connectionSource, GeotrackingLocationRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }


    private Dao<GeotrackingLocationRecord, Integer> geotrackingDao;

    private Dao<GeotrackingLocationRecord, Integer> getGeotrackingDao() throws SQLException {
        if (geotrackingDao == null) {
            geotrackingDao = getDao(GeotrackingLocationRecord.class);
        }
        return geotrackingDao;
    }


    /**
     * Returns every row whose dynamoTableName column equals the argument, or an empty list if none
     * match.
     */
    public List<GeotrackingLocationRecord> getCollectedLocationsForTable(String dynamoTableName) throws SQLException {
        // Get our query builder from the DAO
        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder =
                getGeotrackingDao().queryBuilder();

        // Where (WHERE clause)
        Where<GeotrackingLocationRecord, Integer> where = queryBuilder.where();
        where.eq("dynamoTableName", dynamoTableName);

        PreparedQuery<GeotrackingLocationRecord> preparedQuery = queryBuilder.prepare();

        return getGeotrackingDao().query(preparedQuery);
    }


    public List<GeotrackingLocationRecord> getCollectedDynamoTableNameIn() throws SQLException {

        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder =
                getGeotrackingDao().queryBuilder();

        // Only the dynamoTableName column is selected, and each value appears once. The returned
        // records therefore have their other fields left at default values.
        queryBuilder.distinct().selectColumns("dynamoTableName");

        PreparedQuery<GeotrackingLocationRecord> preparedQuery = queryBuilder.prepare();
        return getGeotrackingDao().query(preparedQuery);
    }


    public void insert(GeotrackingLocationRecord geotrackingLocationRecord) throws SQLException {
        getGeotrackingDao().create(geotrackingLocationRecord);
    }

    /**
     * Deletes by the ids of the given records, so the records must have come from the database.
     * The returned row count is ignored.
     */
    public void remove(List<GeotrackingLocationRecord> geotrackingLocationRecords) throws SQLException {
        getGeotrackingDao().delete(geotrackingLocationRecords);
    }
}
