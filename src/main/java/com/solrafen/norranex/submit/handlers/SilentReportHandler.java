/*
 * Decides without any dialog whether to download the reports gathered from a submission's action
 * results, then downloads each one. handleResults merges the reports from all results into a set,
 * so duplicates collapse according to SharedReport's equals and hashCode. The form's sharing mode
 * then decides: three modes always download, BY_INPUT_CHOICE downloads only when a configured
 * boolean input was submitted with its yes value, and any other mode downloads nothing. Downloads
 * use the form title as the report name.
 */
package com.solrafen.norranex.submit.handlers;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.asynctask.ReportDownloader;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SilentReportHandler implements SharedReportHandler {
    private final SFormValue data;
    private final UniversalForm universalForm;

    public SilentReportHandler(final SFormValue data, final UniversalForm universalForm) {
        this.data = data;
        this.universalForm = universalForm;
    }

    @Override
    public void handleResults(final List<ActionResult> results) {
        Set<SharedReport> sharedReports = getSharedReports(results);
        // With no reports the sharing mode is never consulted.
        if (sharedReports.isEmpty()) {
            return;
        }
        boolean isNeedDownloadReport = false;
        switch (universalForm.getFormReportSharingMode()) {
            case ALWAYS:
            case SAVE_OPTIONAL_VIEW:
            case SAVE:
                isNeedDownloadReport = true;
                break;
            case BY_INPUT_CHOICE:
                final String controlId = universalForm.getBooleanInputForChoiceId();
                // A blank choice id leaves the flag false, so nothing is downloaded.
                if (StringUtils.isNotBlank(controlId)) {
                    final Control control = universalForm.getControlByControlId(controlId);
                    final SValue value = data.getValueByControlId(controlId);
                    // The control must be a BooleanInput and the form must hold a value for it,
                    // otherwise no download; e.g. a yes value of "Yes" with submitted text "Yes"
                    // downloads, while "No" or null text does not.
                    if (control instanceof BooleanInput && value != null) {
                        String valueStr = value.getTextValue();
                        BooleanInput booleanInputControl = (BooleanInput) control;
                        isNeedDownloadReport = booleanInputControl.getYesValue().equals(valueStr);
                    }
                }
                break;
            // Any mode not listed above downloads nothing in this handler.
            default:
                break;
        }
        if (isNeedDownloadReport) {
            downloadReports(sharedReports);
        }
    }

    private Set<SharedReport> getSharedReports(final List<ActionResult> results) {
        final Set<SharedReport> sharedReports = new HashSet<>();
        for (final ActionResult result : results) {
            // Results that claim reports but return an empty list add nothing.
            if (result.hasReports() && !result.getReports().isEmpty()) {
                sharedReports.addAll(result.getReports());
            }
        }
        return sharedReports;
    }

    private void downloadReports(final Set<SharedReport> reports) {
        // Each ReportDownloader.load() is called directly, one after another, on the thread that
        // called handleResults.
        final String reportName = universalForm.getTitle();
        final int appDbId = NorranexApplication.getConfig().getAppDbId();
        for (final SharedReport report : reports) {
            new ReportDownloader(report, true, reportName, appDbId).load();
        }
    }
}
