/*
 * Checked exception with just a message, not part of the customizable-app exception family.
 */
package com.solrafen.norranex.application.exceptions;

/**
 * The store has another version of the app than the one running.
 */
public class NewVersionAvailableException extends Exception {

    public NewVersionAvailableException(String message) {
        super(message);
    }
}
