/*
 * Keeps saved form values in their own SQLite database through one shared helper instance. Each
 * row is keyed by a pair of form id and data-source item key. Callers get the instance from
 * getHelper and must call close once for each getHelper, because a shared counter decides when the
 * database really closes. save inserts or replaces a record by its composed id, and selectOne and
 * the two delete methods find rows by the form id and item key pair. Every schema upgrade drops
 * the table, so stored values are lost.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {

    private static SaveFormValueHelper helper;
    /**
     * Counts getHelper calls not yet matched by close; it changes only while the class lock is
     * held, in getHelper and close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<SaveFormValueRecord, Integer> dao;

    public SaveFormValueHelper(Context context) {
        super(context, "FormValues", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
        try {
            TableUtils.createTable(connection, SaveFormValueRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
        try {
            // Any version change discards every saved form value instead of migrating it; the true
            // flag ignores the error when the table does not exist.
            TableUtils.dropTable(connection, SaveFormValueRecord.class, true);
            onCreate(db, connection);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private Dao<SaveFormValueRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            // Created on first use and then reused for the lifetime of this helper instance.
            dao = getDao(SaveFormValueRecord.class);
        }
        return dao;
    }

    public static synchronized SaveFormValueHelper getHelper(Context context) {
        if (helper == null) {
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (SaveFormValueHelper.class) {
            // Only the close that brings the count to zero closes the database and clears the
            // shared instance, so a later getHelper opens a fresh helper.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public SaveFormValueRecord save(SaveFormValueRecord formValueRecord) throws SQLException {

        // createOrUpdate looks the record up by its id and then inserts or updates it, so saving
        // the same form and item pair twice replaces the earlier value; any changed-line count
        // other than 1 becomes an exception.
        Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(formValueRecord);
        if (status.getNumLinesChanged() != 1) {
            throw new SQLException("Can`t add local record");
        }
        return formValueRecord;
    }

        public int delete(String formId, String dataSourceItemPrimaryKey) throws SQLException {

        DeleteBuilder<SaveFormValueRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.where()
                .eq("formId", formId)
                .and()
                .eq("dataSourceItemPrimaryKey", dataSourceItemPrimaryKey);

        PreparedDelete<SaveFormValueRecord> prepare = deleteBuilder.prepare();
        // Returns how many rows matched, which is 0 when nothing is saved for the pair.
        return getDao().delete(prepare);
    }

    public SaveFormValueRecord delete(SaveFormValueRecord toDelete) throws SQLException {
        getDao().delete(toDelete);
        return toDelete;
    }

    public SaveFormValueRecord selectOne(String formId, String dataSourceItemPrimaryKey) throws SQLException {
        QueryBuilder<SaveFormValueRecord, Integer> queryBuilder = getDao().queryBuilder();
        // Two eq calls followed by and(2) join the last two clauses, giving formId = ? AND
        // dataSourceItemPrimaryKey = ?.
        Where<SaveFormValueRecord, Integer> where = queryBuilder.where();
        where.eq("formId", formId);
        where.eq("dataSourceItemPrimaryKey", dataSourceItemPrimaryKey);
        where.and(2);
        queryBuilder.setWhere(where);
        PreparedQuery<SaveFormValueRecord> prepare = queryBuilder.prepare();

        List<SaveFormValueRecord> items = getDao().query(prepare);
        // Null is returned both when nothing matches and when more than one row matches.
        if (items.size() == 1) {
            return items.get(0);
        }
        return null;
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a file
     * whose stored version is above 9 still opens and its table is left unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
