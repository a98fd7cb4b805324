/*
 * Opens a PDF button's document. It looks up the cached file for the url and records the url on
 * the button's value. It then opens the file in a PDF viewer, starts a download when online, or
 * shows an error dialog when offline. After a download finishes, the button view is refreshed.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.asynctask.PDFDownloadTask;
import com.solrafen.norranex.pdfviewer.PdfViewerIntent;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SPDFButtonView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class PDFRunListener implements Executor {

    private String url;
    private Context context;
    private SView view;

    public PDFRunListener(Context context, String url, SView saveableValueView) {
        this.url = url;
        this.context = context;
        this.view = saveableValueView;
    }

    @Override
    public void execute() {
        // The view must be an SPDFButtonView, since it is cast without a check; the url is stored
        // on its value before any branch runs.
        File file = InternalStorageProvider.getInstance().getAppStorage()
                .downloads().newCachedFile(url, "pdf", 2);
        ((SPDFButtonView) view).getValue().setPdfUrl(url);

        if (file.exists()) {
            // The viewer intent receives the cached file's absolute path and a fixed provider
            // authority.
            Intent targetViewPDFIntent = PdfViewerIntent.create(
                    context,
                    file.getAbsolutePath(),
                    "com.norranex.work_order_invoice.fileprovider"
            );
            // When no activity can handle the intent, the error is logged and shown as a toast
            // instead of starting a viewer.
            if (targetViewPDFIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(targetViewPDFIntent);
            } else {
                Timber.e("No PDF viewers found on device");
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                // The download starts with the url and two true flags; onPostExecute keeps the
                // parent's work and then refreshes the button.
                PDFDownloadTask pdfDownloadTask = new PDFDownloadTask(context, url, true, true) {

                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                pdfDownloadTask.execute();
            } else {
                // When offline with no cached file, only an error dialog is shown, and its OK
                // button closes it.
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alert.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alert.setButton(DialogInterface.BUTTON_POSITIVE,
                        Utils.getLocalString("okButton", "OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }
    }
}
