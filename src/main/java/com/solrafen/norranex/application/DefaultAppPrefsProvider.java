/*
 * Supplies the AppPrefs for the current app and user, keyed "appId_userId". The instance is
 * rebuilt whenever that key changes, for example after another user logs in. Each rebuilt instance
 * is checked against its implementation version and migrated if it is older.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.VersionedPrefs;
import com.solrafen.norranex.preferences.migration.PreferencesMigration;
import com.solrafen.norranex.preferences.migration.PreferencesMigrationManager;

import timber.log.Timber;

public class DefaultAppPrefsProvider implements AppPrefsProvider {

    private final NorranexAppModule appModule;

    private AppPrefs appPrefs = null;

    /*package*/ DefaultAppPrefsProvider(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public AppPrefs getAppPrefs() {

        String key = getAppPrefsKey();
        // The key is computed outside the lock; the lock is on AppPrefs.class, so it is shared by
        // every provider instance.
        synchronized (AppPrefs.class) {
            if (appPrefs == null || !appPrefs.getKey().equals(key)) {
                appPrefs = new AppPrefs(appModule.getApplicationContext(), key);
                checkVersionAndUpgrade(appPrefs);
            }
        }

        return appPrefs;
    }

    /**
     * The app id comes from the load request and the user id from the credentials, for example 42
     * and 7 give "42_7".
     */
    public String getAppPrefsKey() {
        long appId = appModule.getAppLoadRequest().getAppId();
        int userId = appModule.getUserCredentialsProvider().getUserInfo().getID();
        return String.valueOf(appId) + "_" + String.valueOf(userId);
    }

    /**
     * A stored version of -1 skips migration and leaves the version unset. Migration runs only
     * when the stored version is older, and the version is raised to the implementation version
     * even when no migration object is found.
     */
    public <T extends VersionedPrefs> void checkVersionAndUpgrade(T prefs) {
        int currentVersion = prefs.getCurrentVersion();
        Timber.d(prefs.toString());
        if (currentVersion != -1
                && currentVersion < prefs.getImplementationVersion()) {
            PreferencesMigration defaultMigration = PreferencesMigrationManager.create(NorranexApplication.getContext(), prefs);
            if (defaultMigration != null) {
                defaultMigration.onUpgrade(prefs, NorranexApplication.getContext(), currentVersion, prefs.getImplementationVersion());
            }
            prefs.setCurrentVersion(prefs.getImplementationVersion());
        }
    }
}
