/*
 * Wraps a NorranexApiException as a failed result. The constructor fixes success to false and sets
 * the text from NorranexApiExceptionHelper's localized message. isRecoverableAfterError returns
 * false, so the submission is not kept for another try, and failNextOnError skips the actions
 * after this one.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;

/**
 * The server refused the request with an error code; sending it again gives the same answer.
 */
public class ServerApiErrorActionResult extends ActionResult {
    private final NorranexApiException exception;

    public ServerApiErrorActionResult(NorranexApiException exception) {
        super(false);
        this.exception = exception;
        setResult(NorranexApiExceptionHelper.getLocalizedMessageError(exception));
    }

    public NorranexApiException getException() {
        return exception;
    }

    @Override
    public boolean isRecoverableAfterError() {
        return false;
    }

    @Override
    public boolean failNextOnError() {
        return true;
    }
}
