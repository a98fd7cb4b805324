/*
 * Shares one open "PendingQueries" database of PendingQueryRecord rows through a static,
 * reference-counted helper. getHelper returns the single instance and counts one use. close
 * releases one use and closes the database only when the count reaches zero, so each getHelper
 * must be matched by exactly one close. Records can be added, updated and listed oldest-first
 * while unfinished, and all unfinished ones can be deleted at once. A schema version change drops
 * the table.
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

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The shared instance. It is null before the first getHelper and again after the last close.
     */
    private static PendingQueryHelper helper;
    /**
     * Counts getHelper calls not yet matched by close. For example, two gets and one close leave
     * 1, and the database stays open.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public PendingQueryHelper(Context context) {
        super(context, "PendingQueries", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQueryRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Every pending record is discarded when the version number changes.
            TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }


    private Dao<PendingQueryRecord, Integer> dao;

    /**
     * This private no-argument overload wraps the inherited getDao(Class) and keeps its result for
     * reuse.
     */
    private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(PendingQueryRecord.class);
        }
        return dao;
    }


    /**
     * Each call adds a use even when the instance already exists.
     */
    public static synchronized PendingQueryHelper getHelper(Context context) {
        if (helper == null) {
            synchronized (PendingQueryHelper.class) {
                if (helper == null) {
                    helper = new PendingQueryHelper(context.getApplicationContext());
                }
            }
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        // Uses the same class monitor as the static synchronized getHelper, so opening and closing
        // cannot interleave. At 1→0 the database closes and helper is cleared, so the next
        // getHelper builds a new instance.
        synchronized (PendingQueryHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }


    public PendingQueryRecord add(PendingQueryRecord pendingQueryRecord) throws SQLException {
        // Any insert count other than 1 is reported as a failure.
        int res = getDao().create(pendingQueryRecord);
        if (res != 1) {
            throw new SQLException("Can`t add local record");
        }
        return pendingQueryRecord;
    }

    public PendingQueryRecord update(PendingQueryRecord pendingQueryRecord) throws SQLException {
        // The update count is ignored, so a record whose id matches no row changes nothing and
        // raises no error.
        getDao().update(pendingQueryRecord);
        return pendingQueryRecord;
    }

    /**
     * Removes every row whose finished column is false and leaves finished rows in place.
     */
    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<PendingQueryRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        Where<PendingQueryRecord, Integer> where = deleteBuilder.where();
        where.eq("finished", false);
        PreparedDelete<PendingQueryRecord> deleteRequest = deleteBuilder.prepare();
        getDao().delete(deleteRequest);
    }

    public List<PendingQueryRecord> getUnfinished() throws SQLException {
        QueryBuilder<PendingQueryRecord, Integer> queryBuilder = getDao().queryBuilder();
        //Get from top (fifo)
        queryBuilder.orderBy("createdAt", true);
        queryBuilder.where().eq("finished", false);
        PreparedQuery<PendingQueryRecord> preparedQuery = queryBuilder.prepare();
        return getDao().query(preparedQuery);
    }


}
