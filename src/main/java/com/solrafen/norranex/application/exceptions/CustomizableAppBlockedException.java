/*
 * Being a subtype, it is also caught by code that catches CustomizableAppException.
 */
package com.solrafen.norranex.application.exceptions;

/**
 * The customized app is inactive or expired.
 */
public class CustomizableAppBlockedException extends CustomizableAppException {

    public CustomizableAppBlockedException(String message) {
        super(message);
    }
}
