/*
 * create turns the file path into a content URI under the given FileProvider authority, wraps it
 * in a view intent typed as PDF, and returns that intent for the caller to start.
 */
package com.solrafen.norranex.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Builds the intent that opens a local PDF file in a viewer app, through the app's file provider.
 */
public class PdfViewerIntent {

    public static Intent create(Context context, String path, String authority) {
        // getUriForFile throws IllegalArgumentException unless the authority names one of the
        // app's FileProviders and the file lies within one of that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, authority, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The viewer needs read permission on the provider's URI to open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
