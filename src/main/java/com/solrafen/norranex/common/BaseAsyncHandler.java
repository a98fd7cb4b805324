/*
 * Default callback that forwards success and error results to an optional parent handler; with no
 * parent, successes are dropped and errors are logged.
 */
package com.solrafen.norranex.common;

import com.solrafen.norranex.interfaces.AsyncHandler;

import timber.log.Timber;

public class BaseAsyncHandler<T> implements AsyncHandler<T> {
    private AsyncHandler<T> parentHandler;
    @Override
    public void onSuccess(T result) {
        if (parentHandler != null)
            parentHandler.onSuccess(result);
    }

    @Override
    public void onError(Exception error) {
        if (parentHandler != null) {
            parentHandler.onError(error);
        } else {
            Timber.e(error);
        }
    }
}
