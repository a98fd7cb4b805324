/*
 * Read-only accessors for card data; StripeCard implements them, and the Stripe charge code treats
 * a non-empty card id as a saved card.
 */
package com.solrafen.norranex.payments;

/**
 * A payment card as the payment code reads it: a card typed into a form or one saved with the
 * gateway (cardId set, number masked).
 */
public interface CreditCardImpl {

    String getNumber();

    int getExpMonth();

    int getExpYear();

    String getCVC();

    String getCardholderName();

    String getAddressLine1();

    String getAddressLine2();

    String getAddressCity();

    String getAddressState();

    String getAddressZip();

    String getAddressCountry();

    String getCardId();
}
