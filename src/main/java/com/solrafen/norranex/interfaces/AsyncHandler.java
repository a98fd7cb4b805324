/*
 * Generic over the result type; a failure arrives as an Exception rather than as a value.
 */
package com.solrafen.norranex.interfaces;

/**
 * Result of an asynchronous operation: one of the two methods is called.
 */
public interface AsyncHandler<T> {
    void onSuccess(T result);

    void onError(Exception error);
}
