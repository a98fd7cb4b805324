/*
 * Adds an error message and an update flag to the shared operation result; a new instance has a
 * null message and the flag set to false.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.DataSourceOperationResult;

/**
 * Result of a custom data-source command; a failure carries the server's message.
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {

    private static final long serialVersionUID = -1730449806315563412L;

    private String errorMessage;
    private boolean needUpdate;

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Left null unless a caller sets it, so null means no message was given.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Set when the server says the command changed rows that shown lists should reload.
     */
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
