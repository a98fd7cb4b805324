/*
 * Keeps data-source rows in the local "LocalDataSource" SQLite database, one LocalDataSourceRecord
 * per row, with its fields held as JSON text. Rows are grouped by dataSourceId and identified by
 * an integer key that is exposed as text. add inserts a row under a generated key. update merges
 * new fields into an existing row. updateOrCreate replaces the fields under a key hashed from a
 * caller's string. select, remove and clear work within one dataSourceId, and clearAll empties the
 * table. A schema version change drops the table, and getHelper builds a fresh helper on every
 * call.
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
import com.solrafen.norranex.database.DataSourceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {


    public LocalDataSourceHelper(Context context) {
        super(context, "" + "LocalDataSource", null, 2);
    }


    /**
     * Runs once, when the database file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * The empty body keeps the table and rows when the installed database has a higher version.
     * The Android default instead fails to open the database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Dropping with ignoreErrors set to true lets onCreate run even if the table is
            // absent. All local rows are discarded.
            TableUtils.dropTable(connectionSource, LocalDataSourceRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }

    }


    private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

    /**
     * The DAO is created once, under the helper's own lock, and then reused by every method.
     */
    private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
        if (localDataSourceDao == null) {
            synchronized (this) {
                if (localDataSourceDao == null) {
                    localDataSourceDao = getDao(LocalDataSourceRecord.class);
                }
            }
        }
        return localDataSourceDao;
    }

    /**
     * create returns the number of rows inserted. Only exactly 1 counts as success, and the new
     * row's generated id is then returned as text. Any other count throws.
     */
    @Override
    public String add(int dataSourceId, int userId, Map<String, String> fields) throws SQLException {
        LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();
        localDataSourceRecord.setDataSourceId(dataSourceId);
        localDataSourceRecord.setNorranexUserId(userId);
        Date date = Calendar.getInstance().getTime();
        localDataSourceRecord.setNorranexLastUpdate(date);
        localDataSourceRecord.setDataMap(fields);

        int res = getLocalDataSourceDao().create(localDataSourceRecord);
        if (res == 1) {
            return localDataSourceRecord.getNorranexPrimaryKey();
        }
        throw new SQLException("Can`t add local record");
    }

    /**
     * Merges rather than replaces the fields. For example, old {a:1,b:2} plus data {b:3,c:4} gives
     * {a:1,b:3,c:4}, so no key can be removed this way. A missing row, more than one matching row,
     * or an update count other than 1 all end in the SQLException.
     */
    @Override
    public LocalDataSourceRecord update(int dataSourceId, int userId, String primaryKey, Map<String, String> data) throws SQLException {
        LocalDataSourceRecord localDataSourceRecord = selectOne(dataSourceId, primaryKey);
        if (localDataSourceRecord != null) {
            Date date = Calendar.getInstance().getTime();
            localDataSourceRecord.setNorranexLastUpdate(date);
            localDataSourceRecord.setNorranexUserId(userId);
            Map<String, String> oldData = localDataSourceRecord.getDataMap();
            Map<String, String> updatedData = new HashMap<>(oldData);
            updatedData.putAll(data);
            localDataSourceRecord.setDataMap(updatedData);
            int res = getLocalDataSourceDao().update(localDataSourceRecord);
            if (res == 1) {
                return localDataSourceRecord;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(int dataSourceId, int userId, String primaryKey, Map<String, String> fields) throws SQLException {

        // The string key is reduced to its integer hash. Lookup uses the hash's decimal text,
        // because that is what getNorranexPrimaryKey returns for stored rows.
        int id = DataSourceUtils.hashForStringKey(primaryKey);
        LocalDataSourceRecord existing = selectOne(dataSourceId, Integer.toString(id));
        LocalDataSourceRecord localDataSourceRecord = existing != null ? existing : new LocalDataSourceRecord();
        localDataSourceRecord.setDataSourceId(dataSourceId);
        localDataSourceRecord.setNorranexUserId(userId);
        localDataSourceRecord.setNorranexPrimaryKey(primaryKey);
        Date date = Calendar.getInstance().getTime();
        localDataSourceRecord.setNorranexLastUpdate(date);
        // Unlike update, the new fields replace the stored JSON completely.
        localDataSourceRecord.setDataMap(fields);
        if (existing != null) {
            getLocalDataSourceDao().update(localDataSourceRecord);
        } else {
            getLocalDataSourceDao().create(localDataSourceRecord);
            // The id is generated on insert; the row then takes the key's hash unless another row holds it.
            if (!getLocalDataSourceDao().idExists(id)) {
                getLocalDataSourceDao().updateId(localDataSourceRecord, id);
            }
        }
    }

    /**
     * The typed rows are copied into a list of the interface type. No matching row gives an empty
     * list.
     */
    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        // Get our query builder from the DAO
        QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder =
                getLocalDataSourceDao().queryBuilder();

        // Where (WHERE clause)
        Where<LocalDataSourceRecord, Integer> where = queryBuilder.where();
        where.eq("dataSourceId", dataSourceId);

        PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();

        ArrayList<DataSourceRecord> datas = new ArrayList<>();
        datas.addAll(getLocalDataSourceDao().query(preparedQuery));

        return datas;
    }

    /**
     * Returns null both when no row matches and when more than one does. Callers cannot tell these
     * two cases apart.
     */
    public LocalDataSourceRecord selectOne(int dataSourceId, String primaryKey) throws SQLException {
        // Get our query builder from the DAO
        QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder =
                getLocalDataSourceDao().queryBuilder();

        // Where (WHERE clause)
        Where<LocalDataSourceRecord, Integer> where = queryBuilder.where();
        where.eq("dataSourceId", dataSourceId).and()
                .eq("norranexPrimaryKey", primaryKey);

        PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();

        List<LocalDataSourceRecord> data = getLocalDataSourceDao().query(preparedQuery);

        if (data.size() == 1) {
            return data.get(0);
        }
        return null;
    }

    /**
     * where.or(n) joins the last n clauses, and and(2) joins that group with the dataSourceId
     * test. For example, keys ["5","9"] and id 3 give (key=5 OR key=9) AND dataSourceId=3. An
     * empty list deletes nothing.
     */
    @Override
    public void remove(int dataSourceId, List<String> keys) throws SQLException {

        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder =
                getLocalDataSourceDao().deleteBuilder();
        if (!keys.isEmpty()) {
            Where<LocalDataSourceRecord, Integer> where = deleteBuilder.where();
            for (String key : keys) {
                where.eq("norranexPrimaryKey", key);
            }
            where.or(keys.size());

            where.eq("dataSourceId", dataSourceId);
            where.and(2);
            deleteBuilder.setWhere(where);
            PreparedDelete<LocalDataSourceRecord> deleteStatement = deleteBuilder.prepare();
            getLocalDataSourceDao().delete(deleteStatement);
        }

    }

    /**
     * Deletes every row of one data source, leaving other data sources untouched.
     */
    @Override
    public void clear(int dataSourceId) throws SQLException {

        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
        Where<LocalDataSourceRecord, Integer> where = deleteBuilder.where();
        where.eq("dataSourceId", dataSourceId);
        PreparedDelete<LocalDataSourceRecord> deleteStatement = deleteBuilder.prepare();
        getLocalDataSourceDao().delete(deleteStatement);

    }

    /**
     * Empties the whole table across all dataSourceId values, using the connection source
     * inherited from the base helper.
     */
    @Override
    public void clearAll() throws SQLException {
        TableUtils.clearTable(connectionSource, LocalDataSourceRecord.class);
    }

    /**
     * Nothing is cached: each call opens a new helper, which its caller owns and closes.
     */
    public static synchronized LocalDataSourceHelper getHelper(Context context) {
        return new LocalDataSourceHelper(context.getApplicationContext());
    }

    @Override
    public void close() {
        super.close();
    }


    /**
     * Adapts BatchCallable to the DAO's Callable form, so the DAO runs all the work as one batch.
     */
    @Override
    public <V> V callBatchTasks(BatchCallable<V> batchCallable) throws Exception {
        return getLocalDataSourceDao().callBatchTasks(batchCallable::call);
    }
}
