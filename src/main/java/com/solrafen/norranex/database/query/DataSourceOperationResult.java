/*
 * Holds the outcome fields every data-source result shares: a success flag, a flag for results
 * made from local data, and an error code. Subclasses add their own payload and inherit
 * serializability and toString.
 */
package com.solrafen.norranex.database.query;

import java.io.Serializable;

/**
 * Base of every data-source operation result. Serializable, because offline operations keep
 * their local result with the pending query.
 */
public class DataSourceOperationResult implements Serializable {

    /**
     * Fixed so that results serialized alongside pending queries can still be read while the class
     * stays compatible.
     */
    private static final long serialVersionUID = 4418723546329618302L;

    /**
     * True unless a step says otherwise; a single-value response sets no flag of its own.
     */
    private boolean success = true;
    private boolean onCachedData;
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Marks a result made from the local copy rather than by the server.
     */
    public void setOnCachedData(boolean onCachedData) {
        this.onCachedData = onCachedData;
    }

    /**
     * 0 means no error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // getClass names the actual subclass, so each result prints its own type, but subclass
        // fields are left out.
        return getClass().getSimpleName() + "{" +
                "success=" + success +
                ", onCachedData=" + onCachedData +
                ", errorCode=" + errorCode +
                '}';
    }
}
