/*
 * One abstract method, so a lambda or method reference can serve as the completion hook.
 */
package com.solrafen.norranex.navigation;

/**
 * Told after a dispatcher has put a new form on the screen.
 */
public interface TransactionCallback {
    void onTransactionCompleted();
}
