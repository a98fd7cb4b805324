/*
 * Turns an optional paymentSourceType JSON value into one of three source names. A missing or
 * unrecognized value, like "shoppingCart" itself, yields SHOPPING_CART.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class PaymentSource {
    public static final String SHOPPING_CART = "shoppingCart";
    public static final String INPUT_FIELDS = "inputFields";
    public static final String CURRENT_DATA_SOURCE = "currentDataSource";

    public static String parseFromJson(JsonObject object) {
        if (object.has("paymentSourceType")) {
            String sourceType = object.get("paymentSourceType").getAsString();
            // The match is exact and case-sensitive, so "InputFields" falls through to the
            // shopping-cart default.
            switch (sourceType) {
                case INPUT_FIELDS:
                    return INPUT_FIELDS;
                case CURRENT_DATA_SOURCE:
                    return CURRENT_DATA_SOURCE;
            }
        }
        return SHOPPING_CART;
    }
}
