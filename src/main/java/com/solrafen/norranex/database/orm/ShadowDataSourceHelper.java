/*
 * Stores local shadow copies of data-source rows in a separate SQLite database and implements
 * DataSourceHelperImpl over that table. Each row is keyed by data source id and a primary key
 * string. Rows added without a key get negative keys counting down from -100, found with a raw MIN
 * query. update merges new field values into the old ones, updateOrCreate replaces them, and
 * deletes work by key list, by data source or across the whole table. getHelper and close share a
 * usage counter that decides when the database closes, and only upgrades from 3 to 4 keep existing
 * rows.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {

    private static ShadowDataSourceHelper helper;
    /**
     * Shared by getHelper and close under the class lock; each getHelper must be matched by
     * exactly one close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);
    private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;

    public ShadowDataSourceHelper(Context context) {
        super(context, "ShadowDataSource", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
        try {
            TableUtils.createTable(connection, ShadowDataSourceRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
        try {
            // Only the 3 to 4 step keeps existing rows; any other jump, such as 2 to 4, drops the
            // table and recreates it empty.
            if (oldVersion == 3 && newVersion == 4) {
                migrateFrom3To4(db, connection);
            } else {
                TableUtils.dropTable(connection, ShadowDataSourceRecord.class, true);
                onCreate(db, connection);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private void migrateFrom3To4(SQLiteDatabase db, ConnectionSource connection) {
        final String tableName = "ShadowData";
        final String tempTableName = "ShadowDataOld";
        Timber.d("Start ShadowData migrations from 3 to 4");
        // All steps share one transaction: if any statement fails, the exception is logged,
        // setTransactionSuccessful is skipped, and endTransaction rolls back the rename, the new
        // table and the copy.
        db.beginTransaction();
        try {
            String alterTableQueryFrom3To4 = "ALTER TABLE " + tableName + " RENAME TO " + tempTableName;
            db.execSQL(alterTableQueryFrom3To4);
            // The new table takes back the name ShadowData from the record's table annotation,
            // with the current column layout.
            TableUtils.createTable(connection, ShadowDataSourceRecord.class);
            // Copied rows get default values in any column of the new table that is outside this
            // list.
            String tableColumns = "id, norranexPrimaryKey, dataSourceId, norranexUserId, fields, norranexLastUpdate";
            String insertDataQuery = "INSERT INTO " + tableName + " (" + tableColumns + ") SELECT " + tableColumns + " FROM " + tempTableName;

            db.execSQL(insertDataQuery);
            String deleteFormerDataQuery = "DROP TABLE " + tempTableName;
            db.execSQL(deleteFormerDataQuery);
            db.setTransactionSuccessful();
            Timber.d("Finish ShadowData migrations from 3 to 4");
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
    }

    private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            // Checks again under the lock on this helper, so the DAO is created at most once even
            // when several threads ask at the same time.
            synchronized (this) {
                if (shadowDataSourceDao == null) {
                    shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
                }
            }
        }
        return shadowDataSourceDao;
    }

    private int getMinNorranexPrimaryKey(int datasourceId) {
        try {
            // The key column holds text, so it is cast to an integer to find the lowest numeric
            // key, and SQLite casts text without leading digits to 0. On any failure 0 is
            // returned, which add reads as no negative keys yet.
            String query = "SELECT MIN(CAST(norranexPrimaryKey AS INT )) FROM ShadowData WHERE dataSourceId=" + datasourceId;
            return (int) getShadowDataSourceDao().queryRawValue(query);
        } catch (Exception e) {
            Timber.e(e, "getMinNorranexPrimaryKey: ");
            return 0;
        }
    }

    /**
     * Stores a new row under the given key with the current time as its last update; any result
     * other than exactly one created row becomes an exception.
     */
    public String add(int datasourceId, String norranexPrimaryKey, int ownerId, Map<String, String> data) throws SQLException {
        ShadowDataSourceRecord record = new ShadowDataSourceRecord();
        record.setDataSourceId(datasourceId);
        record.setNorranexUserId(ownerId);
        record.setNorranexPrimaryKey(norranexPrimaryKey);
        record.setNorranexLastUpdate(Calendar.getInstance().getTime());
        record.setDataMap(data);

        int created = getShadowDataSourceDao().create(record);
        if (created != 1) {
            throw new SQLException("Can`t add local record");
        }
        return record.getNorranexPrimaryKey();
    }

    @Override
    public String add(int datasourceId, int ownerId, Map<String, String> data) throws SQLException {
        //Negative ID starts from -100
        String keyValue;
        // Example: with keys -100 and -101 present, the minimum is -101 and the new key is -102;
        // with only keys such as 5, the minimum is not negative and -100 is used.
        int minId = getMinNorranexPrimaryKey(datasourceId);
        if (minId < 0) {
            int id = minId - 1;
            keyValue = Integer.toString(id);
        } else {
            int startKey = -100;
            keyValue = Integer.toString(startKey);
        }

        return add(datasourceId, keyValue, ownerId, data);
    }

    @Override
    public DataSourceRecord update(int datasourceId, int ownerId, String id, Map<String, String> data) throws SQLException {
        // selectOne returns null both when no row matches and when several rows match, and either
        // case ends in the exception below.
        ShadowDataSourceRecord dataSourceRecord = selectOne(datasourceId, id);
        if (dataSourceRecord != null) {
            dataSourceRecord.setNorranexLastUpdate(Calendar.getInstance().getTime());
            dataSourceRecord.setNorranexUserId(ownerId);
            Map<String, String> oldDataMap = dataSourceRecord.getDataMap();
            // Copying into a new map merges the fields: keys in data overwrite old values and
            // other old fields are kept, so {a=1, b=2} plus {b=3} gives {a=1, b=3}.
            Map<String, String> dataMap = new HashMap<>(oldDataMap);
            dataMap.putAll(data);
            dataSourceRecord.setDataMap(dataMap);
            int updated = getShadowDataSourceDao().update(dataSourceRecord);

            if (updated == 1) {
                return dataSourceRecord;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(int datasourceId, int ownerId, String id, Map<String, String> data) throws SQLException {
        ShadowDataSourceRecord dataSourceRecord = selectOne(datasourceId, id.replace("'", "''"));

        if (dataSourceRecord != null) {
            dataSourceRecord.setNorranexUserId(ownerId);
            dataSourceRecord.setNorranexLastUpdate(Calendar.getInstance().getTime());
            // Unlike update, the stored fields are replaced by data rather than merged.
            dataSourceRecord.setDataMap(data);
            getShadowDataSourceDao().update(dataSourceRecord);

        } else {
            // No row matched, so the row is created under the caller's key rather than a new
            // negative one.
            add(datasourceId, id, ownerId, data);
        }
    }

    @Override
    public List<DataSourceRecord> select(int datasourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.where().eq("dataSourceId", datasourceId);
        PreparedQuery<ShadowDataSourceRecord> prepare = queryBuilder.prepare();
        // The rows are copied into a list of the interface type, because a List of
        // ShadowDataSourceRecord is not a List of DataSourceRecord.
        List<DataSourceRecord> records = new ArrayList<DataSourceRecord>();
        records.addAll(getShadowDataSourceDao().query(prepare));
        return records;
    }

    public ShadowDataSourceRecord selectOne(int datasourceId, String id) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.where()
                .eq("dataSourceId", datasourceId)
                .and()
                .eq("norranexPrimaryKey", id);
        PreparedQuery<ShadowDataSourceRecord> prepare = queryBuilder.prepare();
        List<ShadowDataSourceRecord> items = getShadowDataSourceDao().query(prepare);
        if (items.size() == 1) {
            return items.get(0);
        }
        return null;
    }

    @Override
    public void remove(int datasourceId, List<String> ids) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getShadowDataSourceDao().deleteBuilder();
        // An empty list deletes nothing; the where clause is built only when there is at least one
        // key.
        if (!ids.isEmpty()) {
            // Each key adds an eq clause, or(n) folds them into one, and and(2) joins that with
            // the data source test, so keys a and b give (norranexPrimaryKey = a OR
            // norranexPrimaryKey = b) AND dataSourceId = x.
            Where<ShadowDataSourceRecord, Integer> where = deleteBuilder.where();
            for (String id : ids) {
                where.eq("norranexPrimaryKey", id);
            }
            where.or(ids.size());
            where.eq("dataSourceId", datasourceId);
            where.and(2);
            deleteBuilder.setWhere(where);

            PreparedDelete<ShadowDataSourceRecord> prepare = deleteBuilder.prepare();
            getShadowDataSourceDao().delete(prepare);
        }
    }

    @Override
    public void clear(int datasourceId) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getShadowDataSourceDao().deleteBuilder();
        deleteBuilder.where().eq("dataSourceId", datasourceId);

        PreparedDelete<ShadowDataSourceRecord> prepare = deleteBuilder.prepare();
        getShadowDataSourceDao().delete(prepare);
    }

    @Override
    public void clearAll() throws SQLException {
        // Deletes every row of every data source but keeps the table itself.
        TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
    }

    public static synchronized ShadowDataSourceHelper getHelper(Context context) {
        if (helper == null) {
            helper = new ShadowDataSourceHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public <V> V callBatchTasks(final BatchCallable<V> callable) throws Exception {
        // Runs the callable through the DAO's batch support so its database work is grouped; it
        // uses the DAO of the static shared instance.
        return helper.getShadowDataSourceDao().callBatchTasks(callable::call);
    }

    @Override
    public void close() {
        synchronized (ShadowDataSourceHelper.class) {
            // Only the close that brings the count to zero closes the database and clears the
            // shared instance, so a later getHelper opens a new one.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }
}
