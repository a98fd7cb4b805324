/*
 * A plain holder filled by Gson through reflection: it has no setters, and any key missing from
 * the JSON leaves the Java default, a null ad unit id, a zero bound and false flags.
 */
package com.solrafen.norranex.iap;

/**
 * When full-screen ads show, read by Gson from "interstitialAds": the screens that count toward
 * the next ad, and how many counts bring one (0 or less: never).
 */
public class InterstitialAdSettings {

    /**
     * Null when the JSON has no adUnitId.
     */
    private String adUnitId;
    private int randomBound;
    private boolean showAdsOnTabs;
    private boolean showAdsOnDetailViews;
    private boolean showAdsOnCustomButtonViews;

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getRandomBound() {
        return randomBound;
    }

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    public boolean isShowAdsOnCustomButtonViews() {
        return showAdsOnCustomButtonViews;
    }
}
