/*
 * Copies the data behind a content Uri into a cached file in the app's downloads storage on a
 * background thread and returns that file's absolute path. doInBackground takes the extension from
 * the Uri's file name and opens the Uri. A virtual document is opened through the first stream
 * type its provider offers; any other Uri is opened directly. It then copies the bytes. Any
 * exception is logged and gives an empty string.
 */
package com.solrafen.norranex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;

import com.google.common.io.ByteStreams;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class ResolveFileContentTask extends AsyncTask<Uri, Void, String> {

    /**
     * Supplies the content resolver and the file name lookup for the whole run of the task.
     */
    private Context context;

    public ResolveFileContentTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Uri... uri) {
        // Only the first Uri passed to execute is used.
        Uri data = uri[0];
        try {
            String fileName = FileUtils.getFilenameFromUri(context, data);
            String fileExtension = FileUtils.getFileExtension(fileName);
            ContentResolver resolver = context.getContentResolver();
            InputStream in = isVirtualFile(data) ? getInputStreamForVirtualFile(data, "*/*") :
                    resolver.openInputStream(data);
            try {
                // The cached file is created from the Uri's path and the extension found above.
                File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(data.getPath(), fileExtension);
                OutputStream out = new FileOutputStream(file);
                ByteStreams.copy(in, out);
                // The input stream is closed in the finally block below.
                out.close();
                return file.getAbsolutePath();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }


    private boolean isVirtualFile(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                return false;
            }

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null);

            // A document with no row in the query keeps its flags at zero and is treated as an
            // ordinary file.
            int flags = 0;
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        } else {
            return false;
        }
    }

    private InputStream getInputStreamForVirtualFile(Uri uri, String mimeTypeFilter) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);
        if (openableMimeTypes == null || openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null);
        return afd.createInputStream();
    }
}
