/*
 * Keeps a list of user action strings in its own SQLite database through one shared helper
 * instance, one row per action. getHelper and close count users, so the database closes only when
 * the last user releases it. addAll inserts a whole list in one batch, selectAll returns every
 * row, and clear empties the table. Any schema upgrade drops the table and its rows.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class UserActionsTableHelper extends OrmLiteSqliteOpenHelper {

    private static UserActionsTableHelper helper;
    /**
     * Counts getHelper calls not yet matched by close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger();

    private Dao<UserActionsRecord, Integer> dao;

    public UserActionsTableHelper(Context context) {
        super(context, "UserActions", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
        try {
            TableUtils.createTable(connection, UserActionsRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
        try {
            // The constructor passes version 1, so this runs only after that number is raised, and
            // it then drops every stored action.
            TableUtils.dropTable(connection, UserActionsRecord.class, true);
            onCreate(db, connection);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * Creation and counting lock on this class, the same lock that close uses; the helper
     * field is not volatile.
     */
    public static UserActionsTableHelper getHelper(Context context) {
        synchronized (UserActionsTableHelper.class) {
            if (helper == null) {
                helper = new UserActionsTableHelper(context.getApplicationContext());
            }
            usageCounter.incrementAndGet();
            return helper;
        }
    }

    @Override
    public void close() {
        synchronized (UserActionsTableHelper.class) {
            // Only the close that brings the count to zero closes the database and clears the
            // shared instance, so a later getHelper opens a new one.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public void clear() throws SQLException {
        // Removes all rows but keeps the table, so addAll can run right after.
        TableUtils.clearTable(connectionSource, UserActionsRecord.class);
    }

    public void addAll(final List<String> userActions) throws Exception {
        final Dao<UserActionsRecord, Integer> dao = getDao();
        // The inserts run inside callBatchTasks, so the whole list is written as one batch rather
        // than committed row by row; an empty list inserts nothing.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (String item : userActions) {
                    UserActionsRecord record = new UserActionsRecord();
                    record.setUserAction(item);
                    dao.create(record);
                }
                return null;
            }
        });
    }

    public List<UserActionsRecord> selectAll() throws SQLException {
        // Returns every row in the order the database yields, with no sorting applied.
        return getDao().queryForAll();
    }

    private Dao<UserActionsRecord, Integer> getDao() throws SQLException {
        // Created on first use and then reused for the lifetime of this helper instance.
        if (dao == null) {
            dao = getDao(UserActionsRecord.class);
        }
        return dao;
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a file
     * with a higher stored version still opens and its table is left unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
