/*
 * A button for uploading a file to a datasource: it waits for the result of a document-picking
 * activity, resolves the chosen file, checks its format and sends it to the server.
 * onActivityResult handles only bundles whose control id matches this view; on an OK result from
 * another app it resolves the Uri with ResolveFileContentTask, stores the resolved path in the
 * value and calls uploadFile. uploadFile posts the value through NewNorranexRequestor and, on
 * success, resyncs the datasource with its listeners; failures become toasts, with API error codes
 * mapped to messages in showError.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NorranexApiErrorCode;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDataUploadValue;

import timber.log.Timber;

public class SDataUploadInputView extends SCustomButtonView<SDataUploadValue, FileUploadInput> implements WaitActivityResult {
    public SDataUploadInputView(final Context context, final FileUploadInput control) {
        super(context, control);
    }

    @Override
    public SDataUploadValue getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(final SDataUploadValue value) {
        super.setValue(value);
    }


    /**
     * Results for other controls are rejected by id first. Only an OK result whose bundle marks
     * the document type as SelectFromAnotherApp starts an upload; other OK results are ignored,
     * cancellations are only logged, and any exception is logged. The method returns false in
     * every path.
     */
    @Override
    public boolean onActivityResult(final SBundle bundle) {
        if (!getControlId().equals(bundle.getControlId())) {
            return false;
        }
        try {
            final int resultCode = bundle.getResultCode();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Bundle bundleActivity = bundle.getBundle();
                    if ("SelectFromAnotherApp".equals(bundleActivity.getString("activityResultDocumentType"))) {
                        final Uri uri = bundle.getData().getData();
                        if (uri != null) {
                            // The path is stored and the upload started in onPostExecute, after
                            // the resolve task has produced the path, so uploadFile reads the
                            // freshly resolved path rather than an earlier one.
                            new ResolveFileContentTask(getContext()) {
                                @Override
                                protected void onPostExecute(final String s) {
                                    super.onPostExecute(s);
                                    SDataUploadInputView.this.getValue().setLoadedPath(s);
                                    SDataUploadInputView.this.uploadFile();
                                }
                            }.execute(uri);
                        } else {
                            Timber.e("onActivityResult returned Uri is null");
                            Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Timber.e("Activity result canceled");
                    break;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return false;
    }

    /**
     * Only XLS document types whose loaded path contains ".xlsx" go on to upload; e.g.
     * "/data/report.xlsx" is sent, while "/data/report.xls" is rejected with the invalid-format
     * toast.
     */
    public void uploadFile() {
        final FileUploadInput.DocumentType documentType = this.getValue().getDocumentType();
        if (!FileUploadInput.DocumentType.XLS.equals(documentType) || !getValue().getLoadedPath().contains(".xlsx")) {
            Toast.makeText(getContext(), Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet"), Toast.LENGTH_LONG).show();
            return;
        }
        FileUploadInput control = getControl();
        final int datasourceId = control.getDatasourceId();

        AsyncHandler<String> handler = new AsyncHandler<String>() {
            @Override
            public void onSuccess(String resultString) {
                Toast.makeText(getContext(), Utils.getLocalString("fileUploadingSuccessMessage", "Your file was uploaded successfully"), Toast.LENGTH_SHORT).show();

                // After a successful upload, the datasource whose id comes from the control is
                // resynced together with its listeners.
                DataSourceManager.getInstance().syncDatasourceWithListeners(datasourceId);
            }

            @Override
            public void onError(final Exception exception) {
                // API exceptions carry an error code that showError maps to a message, with the
                // exception message passed as the column name; any other exception shows its
                // localized message directly.
                if (exception instanceof NorranexApiException) {
                    NorranexApiException norranexApiException = (NorranexApiException) exception;
                    NorranexApiErrorCode norranexApiErrorCode = norranexApiException.getNorranexApiErrorCode();
                    showError(norranexApiErrorCode,exception.getMessage());
                } else {
                    Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
        SDataUploadValue value = this.getValue();
        NewNorranexRequestor.getSharedInstance().uploadDataToDatasource(value, datasourceId, handler);

    }

    /**
     * Column-related codes append the given column name after a space to the localized prefix,
     * e.g. a missing column "Price" yields the prefix followed by " Price"; the invalid-format
     * code ignores the name, and any other code shows the generic error.
     */
    private void showError(NorranexApiErrorCode  errorCode, String columnName) {
        String errorMessage;
        switch (errorCode) {
            case UPLOAD_DATA_NO_COLUMN:
                errorMessage = Utils.getLocalString("errorNotFoundColumns", "The file doesn't contain columns: ") + " " +columnName;
                break;
            case UPLOAD_DATA_DUPLICATE_COLUMN:
                errorMessage = Utils.getLocalString("errorDublicatedColumns", "The file contains duplicated columns: ") + " " +columnName;
                break;
            case UPLOAD_DATA_INCORRECT_FILE_FORMAT:
                errorMessage = Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet");
                break;
            case UPLOAD_DATA_INCORRECT_COLUMN_FORMAT:
                errorMessage = Utils.getLocalString("errorInvalidColumnFormat", "The file contains columns with invalid type of data: ") + " " +columnName;
                break;
            default:
                errorMessage =  Utils.getLocalString("error", "Unknown error");
        }
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

}
