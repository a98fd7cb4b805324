/*
 * Downloads a PDF into a cached file and, if asked, opens it in an external viewer once the
 * download succeeds. When no viewer can handle the file, it shows a toast instead.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.pdfviewer.PdfViewerIntent;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;

import timber.log.Timber;

public class PDFDownloadTask extends FileDownloadTask {
	private boolean showPDFAfterDownload = false;

	public PDFDownloadTask(Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
		super(context, url, showProgressDlg);
		// The destination is fixed at construction as a cached downloads file for this URL with a
		// pdf extension.
		setDst(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf"));
		this.showPDFAfterDownload = showPDFAfterDownload;
	}

	@Override
	protected void onPostExecute(File downloadFile) {
		super.onPostExecute(downloadFile);

		// The viewer is skipped when not requested or when the parent recorded a download error.
		if (!showPDFAfterDownload || isHasErrors()) {
			return;
		}

		// Only reached when the download did not set hasErrors.
		Intent intent = PdfViewerIntent.create(context, downloadFile.getAbsolutePath(), "com.norranex.work_order_invoice.fileprovider");

		// resolveActivity returns null when no installed app can handle the intent, so the user
		// gets a toast instead of a crash from startActivity.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			Timber.e("No PDF viewers found on device");
			Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
		}
	}

}
