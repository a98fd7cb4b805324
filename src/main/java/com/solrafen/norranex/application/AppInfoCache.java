/*
 * Stores the app info JSON for each app key in its own SharedPreferences file, named
 * "appInfoPref_" followed by the key, together with a last-update time.
 */
package com.solrafen.norranex.application;

import android.content.SharedPreferences;

import com.solrafen.norranex.preferences.PreferenceManager;

import java.util.Calendar;

public class AppInfoCache {

  public void store(String appInfoString, String appKey) {
    SharedPreferences appInfo = getAppInfoPreferences(appKey);
    String lastUpdate = formatLastUpdate(Calendar.getInstance());
    // The time is written as epoch milliseconds in decimal text, and apply saves asynchronously;
    // this class never reads lastUpdate back.
    appInfo.edit().putString("appInfo", appInfoString).putString("lastUpdate", lastUpdate).apply();
  }

  public String load(String appKey) {
    SharedPreferences appInfo = getAppInfoPreferences(appKey);
    // Returns null when nothing has been stored for this app key.
    return appInfo.contains("appInfo") ? appInfo.getString("appInfo", null) : null;
  }

  private SharedPreferences getAppInfoPreferences(String appKey) {
    return PreferenceManager.getSharedPreferences("appInfoPref_" + appKey);
  }

  private String formatLastUpdate(Calendar calendar) {
    return String.valueOf(calendar.getTimeInMillis());
  }
}
