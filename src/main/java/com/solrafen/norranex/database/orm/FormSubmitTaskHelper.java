/*
 * Stores form submit tasks and their linked submit info in a local SQLite database through
 * ORMLite, and upgrades older schemas in place. Callers obtain a shared instance with getHelper
 * and release it with close; a static counter tracks outstanding uses so the database closes only
 * after the last release. Migrations chain step by step from the old version, rebuilding the task
 * table and moving its submit info into a separate table when coming from 12. Queries pick
 * unfinished tasks, oldest update first, filtered by app id and branch through a join.
 */
package com.solrafen.norranex.database.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FormSubmitTaskHelper  extends OrmLiteSqliteOpenHelper {
    /**
     * onUpgrade migrates 12, 13 and 14 to this version, plus 12 to 13 and 13 to 14; any other pair
     * drops the task table and recreates the schema.
     */
    private static final int DATABASE_VERSION = 15;

    private Dao<FormSubmitTaskRecord,Integer> formSubmitDao;

	private Dao<SubmitInfoRecord,Integer> submitInfoDao;

	/**
	 * Number of getHelper calls not yet matched by close; shared with helper and changed only
	 * under the class lock or atomically.
	 */
	private static AtomicInteger usageCounter = new AtomicInteger(0);
	private static FormSubmitTaskHelper helper;


	public FormSubmitTaskHelper (Context context)
    {
        super(context, "FormSubmitTasks", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate (SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
	        TableUtils.createTable(connectionSource, SubmitInfoRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * An empty body lets the database open at a lower version without changing anything, instead
     * of the framework default, which throws on downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onUpgrade (SQLiteDatabase database, ConnectionSource connectionSource, int
            oldVersion, int newVersion)
    {
        try {
            // Each branch runs the single-step migrations in ascending order, so a database at 12
            // gains the submit info table and rebuilt task table before the columns added for 14
            // and 15.
            if (oldVersion == 14 && newVersion == DATABASE_VERSION) {
                // Migrate to latest version
                migrateFrom14To15();
            } else if (oldVersion == 13 && newVersion == DATABASE_VERSION) {
                // Migrate to latest version
                migrateFrom13To14();
                migrateFrom14To15();
            } else if (oldVersion == 13 && newVersion == 14) {
                migrateFrom13To14();
            } else if (oldVersion == 12 && newVersion == DATABASE_VERSION) {
				// The submit info table must exist before migrateFrom12To13 creates rows in it.
				TableUtils.createTable(connectionSource, SubmitInfoRecord.class);
                migrateFrom12To13(database, connectionSource);
                migrateFrom13To14();
                migrateFrom14To15();
            } else if (oldVersion == 12 && newVersion == 13) {
				TableUtils.createTable(connectionSource, SubmitInfoRecord.class);
                migrateFrom12To13(database, connectionSource);
            } else {
                TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
                onCreate(database, connectionSource);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * Rebuilds the task table with the current columns, moves each old row's submitInfo text into
     * its own record, then drops the renamed old table; the three steps must run in this order
     * because the second reads from the table the first renamed.
     */
    private void migrateFrom12To13(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
	    Timber.d("Start SubmitTasks migrations from 12 to 13");
	    String tmpTableName = "SubmitTasksOld";
	    changeTable(sqLiteDatabase, connectionSource, tmpTableName);
	    updateFieldSubmitInfo(sqLiteDatabase, tmpTableName);
	    dropTmpTable(sqLiteDatabase, tmpTableName);
    }

	private void migrateFrom13To14() {
		Timber.d("Start SubmitTasks migrations from 13 to 14");
		try {
			Dao<FormSubmitTaskRecord, Integer> dao = getFormSubmitDao();
			// If the column already exists the ALTER fails; the exception is logged and the
			// migration continues.
			dao.executeRaw("ALTER TABLE SubmitTasks ADD COLUMN isSuccessfullyPrepared BOOLEAN DEFAULT 0;");
		} catch (SQLException e) {
			Timber.e(e);
		}
	}

	private void migrateFrom14To15() {
        Timber.d("Start SubmitTasks migrations from 14 to 15");
        try {
            Dao<FormSubmitTaskRecord, Integer> dao = getFormSubmitDao();
            try {
                dao.executeRaw("ALTER TABLE SubmitTasks ADD COLUMN formRequestId TEXT;");
            } catch (SQLException e) {
                // A table rebuilt from the current record class already has this column.
                Timber.e(e);
            }

            // unfinished form requests have no formRequestId yet, so assign a new id to each of them

			QueryBuilder<FormSubmitTaskRecord, Integer> builder = dao.queryBuilder();
			Where<FormSubmitTaskRecord, Integer> where = builder.where();
			where.eq("finished", false);
			// Ascending lastUpdateAt means the least recently updated unfinished task receives its
			// new id first.
			builder.orderBy("lastUpdateAt", true);

			List<FormSubmitTaskRecord> unfinishedRecords = dao.query(builder.prepare());

			// Only unfinished tasks get a formRequestId here; finished ones keep the column empty.
			for (FormSubmitTaskRecord record : unfinishedRecords) {
			    record.setFormRequestId(Utils.guid());
                dao.update(record);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private void changeTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, String tmpTableName) {
		// All of rename, create and copy run in one transaction; if any step throws, the
		// transaction ends without being marked successful and the whole change rolls back.
		sqLiteDatabase.beginTransaction();
		try {
			sqLiteDatabase.execSQL("ALTER TABLE SubmitTasks RENAME TO " + tmpTableName);
			TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
            // submitInfo is left out of the copy because updateFieldSubmitInfo moves it separately
            // into SubmitInfoRecord rows.
            sqLiteDatabase.execSQL(
                    "INSERT INTO SubmitTasks (id, formValue, actions, createdAt, lastUpdateAt, " +
                            "finished, universalFormControlType, universalFormControl, user_format) " +
                    "SELECT id, formValue, actions, createdAt, lastUpdateAt, finished, " +
                            "universalFormControlType, universalFormControl, user_format " +
                            "FROM " + tmpTableName);
			sqLiteDatabase.setTransactionSuccessful();
			Timber.d("Finish SubmitTasks migrations from 11 to 12");
		} catch (Exception e) {
			Timber.e(e);
		} finally {
			// Always ends the transaction, committing only when setTransactionSuccessful was
			// reached.
			sqLiteDatabase.endTransaction();
		}
	}

	private void updateFieldSubmitInfo(SQLiteDatabase sqLiteDatabase, String tmpTableName) {
		List<OldSubmitTaskRow> submitInfos = null;
		try {
			submitInfos = getOldSubmitTaskRows(sqLiteDatabase, tmpTableName);
		} catch (Exception e) {
			Timber.e(e);
		}
		// If reading the old table failed, submitInfos stays null and no submit info is moved.
		if (submitInfos != null) {
			for (OldSubmitTaskRow value : submitInfos) {
				// Each row has its own try, so one unparsable or missing row is logged and the
				// rest are still processed.
				try {
					FormSubmitTaskRecord findForm = selectFormSubmitOne(value.id);
					// Only rows whose id exists in the rebuilt table get submit info; others are
					// skipped.
					if (findForm != null) {
						SubmitInfoRecord submitInfoRecord = SubmitUtils.submitInfoFromJson(value.submitInfo);
						// The submit info record is saved before being linked, so the task update
						// stores a reference to a stored row.
						getSubmitInfoDao().create(submitInfoRecord);
						findForm.setSubmitInfo(submitInfoRecord);
						getFormSubmitDao().update(findForm);
					}
				} catch (Exception e) {
					Timber.e(e);
				}
			}
		}
	}

	private List<OldSubmitTaskRow> getOldSubmitTaskRows(SQLiteDatabase sqLiteDatabase, String tmpTableName) {
		List<OldSubmitTaskRow> rows = new ArrayList<OldSubmitTaskRow>();

		String selectQuery = "SELECT  * FROM " + tmpTableName;

		Cursor c = sqLiteDatabase.rawQuery(selectQuery, null);
		// A null cursor yields an empty list, which leaves nothing to migrate.
		if (c == null) {
			return rows;
		}

		try {
			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					OldSubmitTaskRow row = new OldSubmitTaskRow();
					row.id = c.getInt(c.getColumnIndex("id"));
					row.submitInfo = c.getString(c.getColumnIndex("submitInfo"));
					rows.add(row);
				} while (c.moveToNext());
			}
		} finally {
			// The cursor is closed even if reading a column throws.
			c.close();
		}

		return rows;
	}

	private void dropTmpTable(SQLiteDatabase sqLiteDatabase, String tmpTableName) {
		try {
			// Failure, for example when the table was never renamed, is only logged.
			sqLiteDatabase.execSQL("DROP TABLE " + tmpTableName);
		} catch (Exception e) {
			Timber.e(e);
		}
	}

	private Dao<FormSubmitTaskRecord,Integer> getFormSubmitDao () throws SQLException
    {
        if (this.formSubmitDao == null) {
            this.formSubmitDao = getDao(FormSubmitTaskRecord.class);
        }
        return this.formSubmitDao;
    }

	private Dao<SubmitInfoRecord,Integer> getSubmitInfoDao () throws SQLException
	{
		if (this.submitInfoDao == null) {
			this.submitInfoDao = getDao(SubmitInfoRecord.class);
		}
		return this.submitInfoDao;
	}

    public FormSubmitTaskRecord add (FormSubmitTaskRecord form) throws SQLException
	{
		// create returns the number of inserted rows; anything other than one becomes an
		// SQLException.
		if (getFormSubmitDao().create(form) != 1) {
            throw new SQLException("Can`t add local record");
        }

        return form;
    }

    @Override
    public void close() {
	    // Uses the same class lock as getHelper, so releasing and acquiring never interleave.
	    synchronized (FormSubmitTaskHelper.class) {
		    // Example: two getHelper calls leave the counter at 2; the first close drops it to 1
		    // and keeps the database open, the second reaches 0, closes it and clears helper so
		    // the next getHelper builds a new instance.
		    if (usageCounter.decrementAndGet() == 0) {
			    super.close();
			    helper = null;
		    }
	    }
    }

	public static synchronized FormSubmitTaskHelper getHelper(Context context) {
		if (helper == null) {
			synchronized (FormSubmitTaskHelper.class) {
				// The method is already synchronized on the class, so this inner check on the same
				// lock always sees helper as the outer check did.
				if (helper == null) {
					helper = new FormSubmitTaskHelper(context.getApplicationContext());
				}
			}
		}
		// Every call counts one use, including the one that created the instance, so each caller
		// must call close exactly once.
		usageCounter.incrementAndGet();
		return helper;
	}


	public FormSubmitTaskRecord update (FormSubmitTaskRecord record) throws SQLException
	{
		// Stamping the current time moves the record behind older ones in the lastUpdateAt
		// ordering used by the batch query.
		record.setLastUpdateAt(Calendar.getInstance().getTime());
		getFormSubmitDao().update(record);

		return record;
	}

	public void deleteUnfinished () throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getFormSubmitDao().deleteBuilder();
        // Removes every unfinished task in one DELETE statement, whatever app or branch its submit
        // info belongs to.
        Where<FormSubmitTaskRecord, Integer> where = deleteBuilder.where();


        where.eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> preparedDelete = deleteBuilder.prepare();
        getFormSubmitDao().delete(preparedDelete);
    }

    public List<FormSubmitTaskRecord> getUnfinishedBatch (int appId, int appBranch, long
            pageSize) throws SQLException
    {
        return getQueryBuilder(appId, appBranch, pageSize).query();
    }

	private QueryBuilder<FormSubmitTaskRecord, Integer> getQueryBuilder (int appId, int appBranch, long pageSize)
			throws SQLException
	{
		QueryBuilder<SubmitInfoRecord, Integer> submitInfoQueryBuilder = getSubmitInfoDao().queryBuilder();
		Where<SubmitInfoRecord, Integer> submitInfoWhere = submitInfoQueryBuilder.where();
		// Limits the join to submit info of the given app and branch.
		submitInfoWhere.eq("appDbId", appId)
				.and().eq("branch", appBranch);
		QueryBuilder<FormSubmitTaskRecord, Integer> formSubmitQueryBuilder = getFormSubmitDao().queryBuilder();
		Where<FormSubmitTaskRecord, Integer> formSubmitWhere = formSubmitQueryBuilder.where();
		formSubmitWhere.eq("finished", false);

		// At most pageSize tasks are returned per batch.
		formSubmitQueryBuilder.limit(Long.valueOf(pageSize));
		formSubmitQueryBuilder.orderBy("lastUpdateAt", true);

		// ORMLite joins through the foreign field linking the two records, so only unfinished
		// tasks whose submit info matches both conditions are selected.
		return formSubmitQueryBuilder.join(submitInfoQueryBuilder);
	}

	public long getUnfinishedCount (int appId, int appBranch) throws SQLException
	{
		// Reuses the batch query with a page size of 1000 and runs it as a count instead of
		// loading rows.
		return getQueryBuilder(appId, appBranch, 1000L).countOf();
	}

	public FormSubmitTaskRecord selectFormSubmitOne (Integer formSubmitId) throws SQLException {
		QueryBuilder<FormSubmitTaskRecord, Integer> queryBuilder = getFormSubmitDao().queryBuilder();
		// queryForFirst returns null when no task has this id.
		queryBuilder.where().eq("id", formSubmitId);
		return queryBuilder.queryForFirst();
	}

	public void removeFormSubmit(Integer formSubmitId) throws SQLException {
		DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getFormSubmitDao().deleteBuilder();
		deleteBuilder.where().eq("id", formSubmitId);
		deleteBuilder.delete();
	}

	public void removeSubmitInfo(Integer infoId) throws SQLException {
		DeleteBuilder<SubmitInfoRecord, Integer> deleteBuilder = getSubmitInfoDao().deleteBuilder();
		deleteBuilder.where().eq("id", infoId);
		deleteBuilder.delete();
	}

	/**
	 * Holds the id and raw submitInfo text read from the renamed table during migration from
	 * version 12.
	 */
	private static class OldSubmitTaskRow {
		Integer id;
		String submitInfo;
	}
}
