/*
 * Sends each filled PDF form value in the form to the server and collects the shared reports that
 * come back. run wraps submitPdf: a returned list becomes a successful ReportActionResult, and a
 * network, API or other exception becomes a failed result; the success flag and the result are
 * always set together. submitPdf handles one value at a time and rethrows the first server error.
 * A failure therefore marks the whole run as failed, even though earlier values in the loop may
 * already hold their new paths.
 */
package com.solrafen.norranex.submit.tasks;

import com.google.gson.JsonArray;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.submit.actionResult.ReportActionResult;
import com.solrafen.norranex.submit.actionResult.ServerApiErrorActionResult;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SubmitPdfFormTask extends FormSubmitTask {

    public SubmitPdfFormTask(FormAction action, SFormValue formValue) {
        super(action, formValue);
    }

    @Override
    public boolean canRunOffline() {
        return false;
    }

    @Override
    public void run() {
        try {
            List<SharedReport> reports = submitPdf();
            setSuccessfullyFinished(true);
            ReportActionResult actionResult = new ReportActionResult();
            actionResult.setSuccess(true);
            actionResult.addSharedReports(reports);
            setActionResult(actionResult);
        } catch (NetworkException e) {
            Timber.e(e);
            setSuccessfullyFinished(false);
            setActionResult(NetworkErrorActionResult.from(e));
        } catch (NorranexApiException e) {
            Timber.e(e);
            setSuccessfullyFinished(false);
            setActionResult(new ServerApiErrorActionResult(e));
        } catch (Exception e) {
            Timber.e(e);
            setSuccessfullyFinished(false);
            // Unlike the network and API cases, this fallback result carries no message text.
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            setActionResult(result);
        }
    }

    private List<SharedReport> submitPdf() throws Exception {
        List<SharedReport> reports = new ArrayList<>();
        for(SValue value: getFormValue().getValues()) {
            if (value instanceof SPdfFormValue) {
                SPdfFormValue pdfFormValue = (SPdfFormValue) value;
                List<PdfField> fields = pdfFormValue.getPdfFormFields();
                String url = pdfFormValue.getPath();
                // A value is sent only when it is not empty, its path is not blank and it has at
                // least one field. For example, a value with a path but a null field list is
                // skipped and adds no reports.
                if (!pdfFormValue.isEmpty() && StringUtils.isNotBlank(url) && fields != null && !fields.isEmpty()) {
                    JsonArray formJson = new JsonArray();
                    for (PdfField field : fields) {
                        formJson.add(field.toJson());
                    }
                    // The control id serves both as the PDF id sent to the server and as the
                    // formId stamped on each report returned for it.
                    String pdfId = pdfFormValue.getControlId();
                    SyncCallResult result = getRequestor().submitPdfForm(pdfId, pdfFormValue.getPath(), formJson, getFormValue().getDatasourceItem(), null);
                    if (result.hasError()) {
                        // The exception stored in the call result is rethrown so that run can map
                        // it to the matching result type.
                        throw result.exception;
                    } else {
                        // The value's path is replaced by the URL parsed from the response. This
                        // change stays in place even if a later PDF in the loop fails.
                        pdfFormValue.setPath(JsonResponseParser.parseUrlFromPdfSubmitResult(result.validResponse));
                        List<SharedReport> pdfReports = JsonResponseParser.parseShareReportResponse(result.validResponse);
                        for (SharedReport report : pdfReports) {
                            report.formId = pdfId;
                        }
                        reports.addAll(pdfReports);
                    }
                }
            }
        }

        return reports;
    }
}
