/*
 * The outcome a submitter hands back once its tasks are done. All fields are final and are set
 * only in the constructor, with getters to read them. The list and the Report are kept as the very
 * references passed in, so any later change to them shows through the getters. A Report may be
 * null, so callers check it before reading the report settings.
 */
package com.solrafen.norranex.submit;

import com.solrafen.norranex.submit.actionResult.ActionResult;

import java.util.List;

/**
 * What one submission produced: the results of its tasks, the report settings of the form (null
 * offline) and how the outcome is to be shown.
 */
public class SubmitterResult {
    private final List<ActionResult> actionResults;
    private final Report report;
    private final boolean showMessages;
    private final String successfulSubmitMessage;

    public SubmitterResult(List<ActionResult> actionResults, Report report, boolean showMessages, String successfulSubmitMessage) {
        this.actionResults = actionResults;
        this.report = report;
        this.showMessages = showMessages;
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    public List<ActionResult> getActionResults() {
        return actionResults;
    }

    public Report getReport() {
        return report;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }
}
