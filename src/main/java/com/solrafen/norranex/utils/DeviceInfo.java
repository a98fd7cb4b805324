/*
 * Reports the device id, OS release, model and language. The id is read from private preferences
 * or, on first use, made as a random UUID and stored there, so it stays the same across launches
 * until the app data is removed.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device. The device id is made once per installation and kept in the
 * "deviceInfo" preferences.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    private final String deviceId;

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Built once under the lock, so concurrent first calls share one id.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the field gets the id at once either way.
            preferences.edit().putString("deviceId", id).apply();
        }
        deviceId = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
