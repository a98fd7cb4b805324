/*
 * Opens private SharedPreferences files by name and resets any file whose "prefVersion" marker is
 * not 3, so callers only read data written under that layout.
 */
package com.solrafen.norranex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.norranex.NorranexApplication;

public class PreferenceManager {

    @SuppressWarnings("ConstantConditions")
    @Deprecated
    public static SharedPreferences getSharedPreferences(String key) {
        Context context = NorranexApplication.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(key,
                Context.MODE_PRIVATE);

        // Preferences stored with another version are wiped
        if (!sharedPreferences.contains("prefVersion")
                || sharedPreferences.getInt("prefVersion", -1) != 3) {
            // A new file has no marker either, so it is cleared and stamped with 3; a file marked
            // 2 loses every entry.
            sharedPreferences.edit().clear().putInt("prefVersion", 3).apply();
        }
        return sharedPreferences;
    }

    public static SharedPreferences getConfigStoragePreferences(String appKey) {
        // For example, appKey "42" opens the file "appconfig-42".
        return getSharedPreferences("appconfig-" + appKey);
    }

}
