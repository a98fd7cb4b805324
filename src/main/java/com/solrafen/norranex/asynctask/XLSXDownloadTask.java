/*
 * Downloads a file to a cached path whose extension follows the file's MIME type. The MIME type
 * comes from the URL's extension or, failing that, from a HEAD request's content-type header. The
 * type found is kept for getMimeType, which callers can use after the task finishes.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class XLSXDownloadTask extends FileDownloadTask {

	/**
	 * Set during doInBackground, so getMimeType only reflects the server's answer after the task
	 * has run.
	 */
	private String mimeType = "";

	public XLSXDownloadTask(Context context, String url, boolean showProgressDlg) {
		super(context, url, showProgressDlg);
	}

	@Override
	protected void onPreExecute() {
		// When offline the dialog is not shown and hasErrors is not reset, but doInBackground
		// still runs and attempts the download.
		if (!Utils.isConnected()) {
			return;
		}
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(Void... params) {
		String ext = "";

		// This may make a network call, which is why it runs here rather than in onPreExecute.
		mimeType = getMimeTypeFromUrl(getUrl());

		// An empty or null type leaves ext as "" so the cached file gets no mapped extension.
		if (StringUtils.isNotEmpty(mimeType)) {
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}

		setDst(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(getUrl(), ext));
		return super.doInBackground(params);
	}

	private String getMimeTypeFromUrl(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		if (StringUtils.isNotBlank(extension)) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		String mimeType = "";

		OkHttpClient client = HttpClientFactory.createHttpClient();
		// HEAD fetches only the headers, so the type is known before the body is downloaded.
		Request request = new Request.Builder().head().url(url).build();

		try {
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				throw new IOException("Server request is unsuccessful");
			}
			String type = response.header("content-type");

			if (StringUtils.isNotEmpty(type)) {
				mimeType = type;
			}
		} catch (IOException e) {
			// A failed or unsuccessful request leaves mimeType as "", and the download proceeds
			// without an extension.
			Timber.e("Can't determine mime type from server");
		}

		return mimeType;
	}

	public String getMimeType() {
		return StringUtils.isNotEmpty(mimeType) ? mimeType : "*/*";
	}
}
