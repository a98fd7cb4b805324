/*
 * The base outcome of one submission task. The submitter asks each result through its overridable
 * methods whether it carries reports, whether a failed submission may be retried, and whether the
 * remaining actions must stop. The defaults here describe a plain result: no reports, retry
 * allowed, and later actions still run.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.ui.view.SharedReport;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of one submit or prepare task: success, the text the server or task gave back, and
 * how that text is to be shown (responseType "html", "url", "message" or "status").
 */
public class ActionResult {
    private boolean success;
    private String result;
    private String responseType;
    private String actionType;

    /**
     * Leaves success false and all text fields null until the setters fill them in.
     */
    public ActionResult() {
    }

    /**
     * Used by the failure subclasses, which pass false.
     */
    public ActionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean hasReports() {
        return false;
    }

    /**
     * Collections.emptyList is a shared list that rejects changes, so callers must only read the
     * list they get back.
     */
    public List<SharedReport> getReports() {
        return Collections.emptyList();
    }

    /**
     * False when trying the same submission again cannot succeed, so it is not kept for a retry.
     */
    public boolean isRecoverableAfterError() {
        return true;
    }

    /**
     * True when the actions after a failed one must not run.
     */
    public boolean failNextOnError() {
        return false;
    }
}
