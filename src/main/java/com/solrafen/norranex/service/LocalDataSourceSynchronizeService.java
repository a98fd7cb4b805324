/*
 * onHandleIntent runs on the IntentService worker thread and reads the config, the app prefs and
 * the user id from the app module. For each qualifying data source it fetches every row in one
 * query and writes each row that has a primary key through LocalDataSourceHelper. It then records
 * the id in the prefs and notifies DataSourceManager. A failure in one source is logged and the
 * loop moves on; that source stays unrecorded, so a later run tries it again.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.LocalDataSourceHelper;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.preferences.AppPrefs;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Copies the server rows of each local data source that asks for a local copy (copyDataAtLocal)
 * into the local store, once: the synchronized ones are listed in the app prefs.
 */
public class LocalDataSourceSynchronizeService extends IntentService {

    public LocalDataSourceSynchronizeService() {
        super(LocalDataSourceSynchronizeService.class.getSimpleName());
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LocalDataSourceSynchronizeService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // Without an app module or a config there is nothing to copy, and the intent is dropped.
        Config config = appModule != null ? appModule.getConfig() : null;
        if (config == null) {
            return;
        }
        AppPrefs prefs = appModule.getAppPrefsProvider().getAppPrefs();
        // Read once, then grown in place as sources finish, so each save carries every id recorded
        // so far.
        List<Long> synchronizedDs = prefs.getSynchronizedLocalDataSources();
        int userId = appModule.getUserCredentialsProvider().getUserInfo().getID();

        for (DataSource dataSource : config.getDataSources().values()) {
            // The stored ids are Long, so the int id is widened first; an int would box to Integer
            // and never match.
            if (dataSource == null
                    || dataSource.isRemote()
                    || !dataSource.getCommonSettings().isCopyDataAtLocal()
                    || synchronizedDs.contains((long) dataSource.getId())) {
                continue;
            }
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(dataSource.getId());
            // One page as large as an int allows, so a single request returns every row.
            query.setPageSize(Integer.MAX_VALUE);
            // A helper is opened per data source and closed in finally, whether the copy succeeds
            // or fails.
            LocalDataSourceHelper helper = LocalDataSourceHelper.getHelper(this);
            try {
                DataSourceSelectResult result = NewNorranexRequestor.getSharedInstance().dataSourceSelect(query);
                for (DatasourceItem item : result.getItems()) {
                    // Rows with a blank primary key are skipped, since the key picks the local row
                    // to update or create.
                    if (StringUtils.isNotBlank(item.getPrimaryKey())) {
                        helper.updateOrCreate(dataSource.getId(), userId, item.getPrimaryKey(), item.getRawValues());
                    }
                }
                // The id is recorded only after every row is written; an exception before this
                // line leaves it unrecorded.
                synchronizedDs.add((long) dataSource.getId());
                prefs.setSynchronizedLocalDataSources(synchronizedDs);
                DataSourceManager.getInstance().syncDatasourceWithListeners(dataSource.getId());
            } catch (Exception e) {
                Timber.e(e, "Local data source %s is not synchronized", dataSource.getName());
            } finally {
                helper.close();
            }
        }
    }
}
