/*
 * Brings AppPrefs from a stored version up to the current one by stepping through the versions one
 * at a time and running the step registered for each. Only version 3 has a step. That step adds
 * every local data source that is set to copy data locally and already holds rows to the list of
 * synchronized sources.
 */
package com.solrafen.norranex.preferences.migration;

import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.preferences.AppPrefs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class AppPrefsMigration implements PreferencesMigration<AppPrefs> {

    @Override
    public void onUpgrade(AppPrefs prefs, Context context, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }

        int currentVersion = oldVersion;
        VersionUpgrade versionUpgrade = null;
        // Visits each version from oldVersion up to newVersion - 1; for example, old 2 and new 5
        // visit 2, 3 and 4, and UpgradeFrom3 runs once, at 3. When oldVersion is above newVersion,
        // nothing runs.
        while (currentVersion < newVersion) {

            if (currentVersion == 3) {
                versionUpgrade = new UpgradeFrom3();
            }

            if (versionUpgrade != null) {
                Timber.i("Upgrading from version " + currentVersion);
                versionUpgrade.onUpgrade(prefs, context);
                // Reset so that a later version without its own step does not run the previous
                // step again.
                versionUpgrade = null;
            }

            currentVersion++;
        }
    }

    private interface VersionUpgrade {
        void onUpgrade(AppPrefs prefs, Context context);
    }

    private static final class UpgradeFrom3 implements VersionUpgrade {
        @Override
        public void onUpgrade(AppPrefs prefs, Context context) {
            NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
            // When no app module is loaded there is no config, and the step then changes nothing.
            Config modelConfig = appModule != null ? appModule.getConfig() : null;
            migrateSynchronizedLocalDatasourcesFlags(prefs, modelConfig);
        }


        private void migrateSynchronizedLocalDatasourcesFlags(AppPrefs prefs, Config config) {
            if (config != null) {
                final List<Long> synchronizedDs = prefs.getSynchronizedLocalDataSources();

                SelectDataQuery query = new SelectDataQuery();
                // One row is enough to learn whether the source holds any data, which is checked
                // through getTotal being above zero.
                query.setPageSize(1);

                for (Map.Entry<Integer, DataSource> entry :
                        Maps.filterValues(config.getDataSources(), new Predicate<DataSource>() {
                            @Override
                            public boolean apply(DataSource input) {
                                // Only non-null, non-remote sources that copy data locally and are
                                // not yet in the list get queried; sources already listed are
                                // skipped.
                                return input != null
                                        && !input.isRemote()
                                        && input.getCommonSettings().isCopyDataAtLocal()
                                        && !synchronizedDs.contains((long) input.getId());
                            }
                        }).entrySet())
                {
                    query.setDataSourceId(entry.getKey());
                    try {
                        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                        if (result.isSuccess() && result.getTotal() > 0) {
                            synchronizedDs.add((long) entry.getKey());
                        }
                    } catch (Exception e) {
                        Timber.e(String.format(Locale.US,
                                "Error while check local dataSource %s if it is already synchronized",
                                entry.getValue().getName()));
                    }
                }

                // The whole list, old entries plus new ones, is saved once after every candidate
                // has been checked.
                prefs.setSynchronizedLocalDataSources(synchronizedDs);
            }
        }
    }

}
