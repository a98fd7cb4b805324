/*
 * Keeps alarm records in an SQLite database named "alarms" through ORMLite. The table is created
 * on first open and dropped and recreated on any version change, so stored alarms do not survive
 * an upgrade. All reads and writes share one lazily created DAO, and their failures reach the
 * caller as SQLException, while schema errors are only logged.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class AlarmHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number triggers onUpgrade, which discards every stored alarm.
     */
    private static final int DATABASE_VERSION = 5;


    private Dao<AlarmRecord, Integer> alarmDao;

    public AlarmHelper(Context context)
    {
        // The application context is kept so the helper does not hold on to a shorter-lived
        // context such as an activity.
        super(context.getApplicationContext(), "alarms", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        try {
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try {
            // Passing true makes the drop ignore errors such as a missing table, so onCreate still
            // runs.
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * Synchronized so concurrent first calls create and cache a single DAO instance.
     */
    private synchronized Dao<AlarmRecord, Integer> getAlarmDao() throws SQLException
    {
        if (this.alarmDao == null) {
            this.alarmDao = getDao(AlarmRecord.class);
        }
        return this.alarmDao;
    }

    public List<AlarmRecord> getAllAlarms() throws SQLException
    {
        return getAlarmDao().queryForAll();
    }

    /**
     * Get only active alarms
     */
    public List<AlarmRecord> getActiveAlarms() throws SQLException
    {
        QueryBuilder<AlarmRecord, Integer> queryBuilder = getAlarmDao().queryBuilder();

        queryBuilder.where().eq(AlarmRecord.IS_ACTIVE_COLUMN, true);

        return  getAlarmDao().query(queryBuilder.prepare());
    }

    public void removeAlarm(AlarmRecord alarmRecord) throws SQLException
    {
        getAlarmDao().delete(alarmRecord);
    }

    public void add(AlarmRecord alarmRecord) throws SQLException
    {
        // Inserts the record when its id is not yet stored, otherwise overwrites the existing row.
        getAlarmDao().createOrUpdate(alarmRecord);
    }

    public void updateAlarm(AlarmRecord alarmRecord) throws  SQLException
    {
        getAlarmDao().update(alarmRecord);
    }
}
