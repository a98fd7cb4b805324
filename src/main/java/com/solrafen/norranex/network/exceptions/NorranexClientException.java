package com.solrafen.norranex.network.exceptions;

/**
 * Base class for all exceptions happening during Api call.
 * <p>
 * Transport exceptions are wrapped in NetworkException.
 * Non-200 responses are wrapped in NorranexApiException.
 *
 */

public class NorranexClientException extends Exception {

    /**
     * Direct subclasses: NetworkException for transport errors and NorranexApiException for error
     * responses.
     */
    public NorranexClientException() {
    }

    public NorranexClientException(String detailMessage) {
        super(detailMessage);
    }

    public NorranexClientException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public NorranexClientException(Throwable t) {
        super(t);
    }

}
