/*
 * Wraps an unparsable error reply and keeps the parse failure as its cause; for example, status
 * 502 with body "Bad Gateway" gives the message "HTTP 502: Bad Gateway".
 */
package com.solrafen.norranex.network.exceptions;

/**
 * An error response whose body is not the API's error JSON; the message holds the HTTP status and
 * the body.
 */
public class ErrorResponseParsingException extends NorranexClientException {

    public ErrorResponseParsingException(String body, Exception cause, int httpCode) {
        super("HTTP " + httpCode + ": " + body, cause);
    }
}
