/*
 * Holds the payment gateway, currency and key settings. There are no setters, so only Gson fills
 * the fields, leaving absent strings null and liveMode false.
 */
package com.solrafen.norranex.config;

/**
 * App-wide payment settings read by Gson from "paymentSettings".
 */
public class PaymentSettings {

    private String gateway;
    private String currency;
    private String currencySymbol;
    private String publishableKey;
    /**
     * False unless the JSON sets it, so a config without this key is not in live mode.
     */
    private boolean liveMode;

    public String getGateway() {
        return gateway;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getPublishableKey() {
        return publishableKey;
    }

    public boolean isLiveMode() {
        return liveMode;
    }
}
