/*
 * A plain holder with public mutable fields, filled in for a submission and carried by
 * SubmitterResult to the code that saves or shares the form's reports.
 */
package com.solrafen.norranex.submit;

import com.solrafen.norranex.config.controls.UniversalForm;

/**
 * How the reports of a submitted form are handled: the name they are saved under, the sharing
 * mode, the title of the choice dialog and whether the form's yes/no input asked for the report.
 */
public class Report {
    public String formName;
    public UniversalForm.FormReportSharingMode sharingMode;
    public String reportDialogTitle;
    public boolean isInputSelected;
}
