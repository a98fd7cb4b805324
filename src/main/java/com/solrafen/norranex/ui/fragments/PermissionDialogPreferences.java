/*
 * Stores, in a private preferences file, whether the contacts permission dialog has been shown, as
 * one boolean key that reads false until it is set.
 */
package com.solrafen.norranex.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.norranex.NorranexApplication;

public class PermissionDialogPreferences {

    public static SharedPreferences getSharedPreferences() {
        return NorranexApplication.getContext().getSharedPreferences("pref_permission", Context.MODE_PRIVATE);
    }

    public void setPermissionContactsDialogShown(boolean shown) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        getSharedPreferences().edit().putBoolean("permission_contacts", shown).apply();
    }

    public boolean getPermissionContactsDialogShown() {
        return getSharedPreferences().getBoolean("permission_contacts", false);
    }
}
