/*
 * One-method contract for charging; a decline comes back in PaymentConfirmation, and other
 * failures may throw.
 */
package com.solrafen.norranex.payments;

/**
 * Charges the amount of a payment through a payment gateway. Blocking: it talks to the network.
 */
public interface ChargeService {

    PaymentConfirmation charge(PaymentDetails paymentDetails) throws Exception;
}
