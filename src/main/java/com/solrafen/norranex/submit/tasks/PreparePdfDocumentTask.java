/*
 * Prepares a form for submission by sending each filled PDF document value's form fields to the
 * server and replacing that value's path with the URL the server returns. Values are handled in
 * form order, and the first failure stops the loop, leaving documents before it already updated.
 * The failure is stored as the task's error result: a network error result for NetworkException, a
 * plain failed result for anything else.
 */
package com.solrafen.norranex.submit.tasks;

import com.google.gson.JsonArray;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfDocumentValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PreparePdfDocumentTask extends PrepareTask {

    public PreparePdfDocumentTask(final SFormValue formValue) {
        super(formValue);
    }

    @Override
    public void run() {
        try {
            addNewFieldsToPdf();
        } catch (final NetworkException e) {
            Timber.e(e);
            setErrorActionResult(NetworkErrorActionResult.from(e));
        } catch (final Exception e) {
            Timber.e(e);
            setErrorActionResult(new ActionResult(false));
        }
    }

    private void addNewFieldsToPdf() throws Exception {
        final SFormValue formValue = getFormValue();
        for (final SValue value : formValue.getValues()) {
            if (value instanceof SPdfDocumentValue) {
                final SPdfDocumentValue pdfDocumentValue = (SPdfDocumentValue) value;
                if (!pdfDocumentValue.isEmpty()) {
                    final List<PdfField> pdfFormFields = pdfDocumentValue.getPdfFormFields();
                    final String pdfFile = pdfDocumentValue.getPath();
                    // Documents with a blank path or no form fields are left as they are.
                    if (StringUtils.isNotBlank(pdfFile) && !pdfFormFields.isEmpty()) {
                        final JsonArray fields = new JsonArray();
                        for (final PdfField field : pdfFormFields) {
                            fields.add(field.toJson());
                        }
                        final SyncCallResult submitPdfFormResult = getRequestor().submitPdfForm("", pdfFile,
                                fields, null, null);
                        if (submitPdfFormResult.hasError()) {
                            // The call's stored exception is rethrown so run can classify it.
                            throw submitPdfFormResult.exception;
                        }
                        // Later steps see the returned location in place of the original path.
                        final String path = JsonResponseParser.parseUrlFromPdfSubmitResult(submitPdfFormResult.validResponse);
                        pdfDocumentValue.setPath(path);
                    }
                }
            }
        }
    }
}
