/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package com.solrafen.norranex.application.exceptions;

/**
 * The customized app can not be loaded for this user.
 */
public class CustomizableAppException extends Exception {

    public CustomizableAppException(String message) {
        super(message);
    }
}
