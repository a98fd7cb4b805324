/*
 * Collects a card's fields into the nested parameter map that Stripe's token endpoint expects,
 * then creates the token through the Stripe library using the request options given at
 * construction. Each call to createToken first points the library at the configured API base, then
 * builds the map, then sends it. putIfNotEmpty keeps blank optional fields out of the request.
 */
package com.solrafen.norranex.payments.stripe;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a card into a Stripe token with the app's publishable key, so the card data goes only to
 * Stripe and the app server gets the token. Stripe's address is the stripeApiBase setting.
 */
public class StripePayment {
    /**
     * Passed unchanged to every Token.create call; the class never alters it.
     */
    private final RequestOptions requestOptions;

    public StripePayment(RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
    }

    public Token createToken(StripeCard card) throws StripeException {
        // overrideApiBase sets a static value in the Stripe library, so it holds for every Stripe
        // call in the process, not only this one.
        Stripe.overrideApiBase(NorranexApplication.getContext().getString(R.string.stripeApiBase));

        Map<String, Object> cardParams = new HashMap<>();
        cardParams.put("number", card.getNumber());
        cardParams.put("exp_month", card.getExpMonth());
        cardParams.put("exp_year", card.getExpYear());
        cardParams.put("cvc", card.getCVC());
        // Optional fields that are null or empty are left out, so the request has no key for them
        // rather than an empty string.
        putIfNotEmpty(cardParams, "name", card.getCardholderName());
        putIfNotEmpty(cardParams, "address_line1", card.getAddressLine1());
        putIfNotEmpty(cardParams, "address_line2", card.getAddressLine2());
        putIfNotEmpty(cardParams, "address_city", card.getAddressCity());
        putIfNotEmpty(cardParams, "address_state", card.getAddressState());
        putIfNotEmpty(cardParams, "address_country", card.getAddressCountry());
        putIfNotEmpty(cardParams, "address_zip", card.getAddressZip());

        Map<String, Object> params = new HashMap<>();
        // The token endpoint takes the card fields nested under the "card" key.
        params.put("card", cardParams);
        return Token.create(params, requestOptions);
    }

    private static void putIfNotEmpty(Map<String, Object> params, String key, String value) {
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }
}
