/*
 * The value is handed over through a callback, never returned, so it may arrive later or on
 * another thread.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.values.SValue;

/**
 * A view whose value is ready only after some work; the value comes back through the callback.
 */
public interface LazyView {

    void getLazyValue(LazyValueCallback callback);

    interface LazyValueCallback {
        void onValueReceived(SValue value);
    }
}
