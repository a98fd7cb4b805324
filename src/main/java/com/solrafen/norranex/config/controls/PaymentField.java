/*
 * Maps an optional paymentField JSON value to one of four known payment field names. It returns
 * the CUSTOM marker when the key is missing or the value matches none of them.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class PaymentField {

    public static final String CARD_NUMBER = "cardNumber";
    public static final String EXPIRATION_MONTH = "expirationMonth";
    public static final String EXPIRATION_YEAR = "expirationYear";
    public static final String CODE = "code";
    public static final String CUSTOM = "_dontuse_";

    public static String parseFromJson(JsonObject object) {
        if (object.has("paymentField")) {
            String field = object.get("paymentField").getAsString();
            // The string switch matches exactly and is case-sensitive, so "CardNumber" falls
            // through to CUSTOM.
            switch (field) {
                case CARD_NUMBER:
                    return CARD_NUMBER;
                case EXPIRATION_MONTH:
                    return EXPIRATION_MONTH;
                case EXPIRATION_YEAR:
                    return EXPIRATION_YEAR;
                case CODE:
                    return CODE;
            }
        }
        return CUSTOM;
    }
}
