/*
 * Receives all the task results of a submission at once, so an implementation can pick out the
 * ones whose hasReports is true.
 */
package com.solrafen.norranex.submit.handlers;

import com.solrafen.norranex.submit.actionResult.ActionResult;

import java.util.List;

/**
 * Does what the form's report settings say with the reports the submit tasks returned.
 */
public interface SharedReportHandler {

    void handleResults(List<ActionResult> results);
}
