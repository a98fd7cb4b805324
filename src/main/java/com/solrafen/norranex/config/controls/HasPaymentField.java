/*
 * Exposes the payment field type as a plain string for any implementing control.
 */
package com.solrafen.norranex.config.controls;

/**
 * A control whose value fills a payment field (one of the PaymentField types).
 */
public interface HasPaymentField {
    String getPaymentFieldType();
}
