/*
 * An API error subtype that passes its message, HTTP status and server error code unchanged to
 * NorranexApiException.
 */
package com.solrafen.norranex.network.exceptions;

/**
 * The data source's OAuth token has expired; the user has to sign in to it again.
 */
public class AuthenticationTokenExpiredException extends NorranexApiException {

    public AuthenticationTokenExpiredException(String message, int httpCode, int norranexCode) {
        super(message, httpCode, norranexCode);
    }
}
