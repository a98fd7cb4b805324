/*
 * Keeps the logged-in user in memory in front of the SharedPreferences file named by the
 * subclass's getUserInfoKey. Preferences are read only on the first getUserInfo after creation or
 * after clearing. Storing null clears both the memory copy and the preferences.
 */
package com.solrafen.norranex.application;

import android.content.SharedPreferences;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LoginUtils;

public abstract class AbstractSettingsUserCredentialsProvider implements UserCredentialsProvider {

  private UserLoginInfo cachedUserInfo = null;

  private final Object userInfoCacheLocker = new Object();

  @Override
  public UserLoginInfo getUserInfo() {
    synchronized (userInfoCacheLocker) {
      // If loginInfoFromPreferences returns null, the next call reads the preferences again.
      if (cachedUserInfo == null) {
        cachedUserInfo = LoginUtils.loginInfoFromPreferences(getUserInfoPreferences());
      }
    }
    return cachedUserInfo;
  }

  protected SharedPreferences getUserInfoPreferences() {
    return PreferenceManager.getSharedPreferences(getUserInfoKey());
  }

  @Override
  public void storeUserInfo(UserLoginInfo userInfo) {
    synchronized (userInfoCacheLocker) {
      // The memory copy changes before the preferences are written, so readers see the new user
      // even while the write is still pending.
      cachedUserInfo = userInfo;
    }

    if (userInfo != null) {
      LoginUtils.storeUserInfoToPreferences(getUserInfoPreferences(), userInfo, "");
    } else {
      clear();
    }
  }

  @Override
  public void clear() {
    synchronized (userInfoCacheLocker) {
      cachedUserInfo = null;
    }

    // apply writes asynchronously and removes every key in this preferences file, not only the
    // login fields.
    getUserInfoPreferences().edit().clear().apply();
  }

  protected abstract String getUserInfoKey();
}
