/*
 * Status and message never change after construction. FormValidator fills in controlId and page
 * after a failure, so the caller can show the message at the failing input.
 */
package com.solrafen.norranex.ui.validation;

/**
 * The outcome of a validation: status 0 is valid; any other status comes with the localization id
 * of the message to show and, for a form, the control and page to show it on.
 */
public class ValidationResult {

    /**
     * A single instance shared by every passing check; setting its controlId or page would change
     * it for every caller.
     */
    public static final ValidationResult OK = new ValidationResult(0, null);

    private final int status;
    private final String message;
    private String controlId;
    /**
     * Stays 0 until set, which is also the index of the first page.
     */
    private int page;

    public ValidationResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "ValidationResult{status=" + status + ", message='" + message + "', controlId='" + controlId + "', page=" + page + '}';
    }
}
