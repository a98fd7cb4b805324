/*
 * An immutable result of a charge: both fields are final and set once by the constructor, and the
 * Stripe service passes a null message on success.
 */
package com.solrafen.norranex.payments;

/**
 * The gateway's answer to a charge: made, or declined with the gateway's message.
 */
public class PaymentConfirmation {
    private final boolean success;
    private final String errorMessage;

    public PaymentConfirmation(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
