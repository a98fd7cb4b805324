/*
 * Hands out the AppPrefs instance callers read settings from.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.preferences.AppPrefs;

public interface AppPrefsProvider {

    AppPrefs getAppPrefs();
}
