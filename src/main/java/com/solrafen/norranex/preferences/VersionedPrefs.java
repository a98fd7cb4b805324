/*
 * Base for preference stores that record their schema version under "prefVersion"; subclasses
 * supply the backing file and the version their code expects, so the two can be compared.
 */
package com.solrafen.norranex.preferences;

import android.content.SharedPreferences;

import java.util.Locale;

public abstract class VersionedPrefs {
    protected abstract SharedPreferences getSharedPreferences();

    public abstract int getImplementationVersion();

    public int getCurrentVersion() {
        // -1 means no version has been recorded yet.
        return getSharedPreferences().getInt("prefVersion", -1);
    }

    public void setCurrentVersion(int newVersion) {
        // commit() writes synchronously, so the new version is stored before this returns.
        getSharedPreferences().edit().putInt("prefVersion", newVersion).commit();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Old version: %d, newVersion: %d", getCurrentVersion(),
                getImplementationVersion());
    }
}
