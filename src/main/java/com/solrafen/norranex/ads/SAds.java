/*
 * Each static entry point writes one Timber debug line and returns; no view is added to the
 * container and no activity is started. init reads only the length of testDevices, so passing null
 * throws NullPointerException.
 */
package com.solrafen.norranex.ads;

import android.app.Activity;
import android.view.ViewGroup;

import timber.log.Timber;

/**
 * Stand-in for the ad service: where the ads SDK would be called, this only logs the call and
 * shows no ad.
 */
public class SAds {

    public static void init(String[] testDevices) {
        Timber.d("Ads init, %d test devices", testDevices.length);
    }

    public static void showBanner(ViewGroup container, String adUnitId) {
        Timber.d("Ads banner %s", adUnitId);
    }

    public static void showInterstitial(Activity activity, String adUnitId) {
        Timber.d("Ads interstitial %s", adUnitId);
    }

    public static void resume() {
        Timber.d("Ads resume");
    }

    public static void pause() {
        Timber.d("Ads pause");
    }

    public static void destroy() {
        Timber.d("Ads destroy");
    }
}
