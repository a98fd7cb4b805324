/*
 * Keeps every base default except failNextOnError, so success, text and reports behave as in
 * ActionResult.
 */
package com.solrafen.norranex.submit.actionResult;

/**
 * The result of a payment; when the payment fails, the actions after it do not run.
 */
public class PaymentActionResult extends ActionResult {

    @Override
    public boolean failNextOnError() {
        return true;
    }
}
