/*
 * The type bound lets an implementation be written against one VersionedPrefs subclass and use
 * that class's own getters and setters.
 */
package com.solrafen.norranex.preferences.migration;

import android.content.Context;

import com.solrafen.norranex.preferences.VersionedPrefs;

/**
 * Upgrades stored preferences of type T from oldVersion to newVersion.
 */
public interface PreferencesMigration<T extends VersionedPrefs> {

    void onUpgrade(T prefs, Context context, int oldVersion, int newVersion);
}
