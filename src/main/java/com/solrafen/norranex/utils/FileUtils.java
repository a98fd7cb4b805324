/*
 * Copies, extracts and names files for the app. Streams and file channels write data to disk, and
 * zip archives are unpacked under a target directory after each entry's canonical path is checked.
 * Content and file URIs are resolved to file names, extensions and MIME types. resolveContent ties
 * these together: it names a file in the app's downloads storage from the URI's display name and
 * streams the URI's content into it. The FileProvider helpers turn file paths into shareable URIs
 * on API 21 and above and grant read access to matching activities. Most I/O errors are logged
 * through Timber rather than thrown, except in copy.
 */
package com.solrafen.norranex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources", "CharsetObjectCanBeUsed"})
public final class FileUtils {

    // Both streams are closed in every case, including the caller's inputStream, so the caller
    // must not reuse it. Copy errors are logged, not thrown, and can leave a partial file behind.
    public static void writeStreamToFile(InputStream inputStream, File targetFile) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            ByteStreams.copy(inputStream, out);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(out);
        }
    }

    // Opens the archive and hands it to the stream variant. A missing or unreadable zipFile is
    // only logged.
    public static void unzip(File zipFile, File location) {
        try {
            InputStream zipStream = new FileInputStream(zipFile);
            unzip(zipStream, location);
        } catch (Exception e) {
            Timber.e(e, "Decompress unzip");
        }
    }

    public static void unzip(InputStream zipStream, File location) {
        try {
            ZipInputStream zin = new ZipInputStream(zipStream);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                try {
                    // Entry names are appended to the target path as given, so they may include
                    // subfolders such as "img/a.png".
                    String path = location.getAbsolutePath() + "/" + ze.getName();
                    File file = new File(path);
                    try {
                        // Runs before anything is written for the entry, so earlier entries stay
                        // extracted, but nothing is written for the rejected entry or any later
                        // one.
                        ensureZipPathSafety(file, location.getAbsolutePath());
                    } catch (Exception unsafeEntry) {
                        // an entry pointing outside the target directory aborts the whole unzip
                        unsafeEntry.printStackTrace();
                        return;
                    }
                    // Parent folders are created for file entries too, since archives may list
                    // files without separate directory entries.
                    if (ze.isDirectory()) {
                        DirUtils.createDirectory(file);
                    } else {
                        DirUtils.createDirectory(file.getParentFile());
                        FileOutputStream fout = new FileOutputStream(file);
                        // ByteStreams.copy reads only to the end of the current entry, and
                        // closeEntry then positions the stream for getNextEntry.
                        ByteStreams.copy(zin, fout);
                        zin.closeEntry();
                        fout.flush();
                        fout.close();
                    }
                } catch (Exception e) {
                    // A failure in one entry is logged, and extraction continues with the next
                    // entry.
                    Timber.e(e, "Decompres file unzip");
                }
            }
            zin.close();
        } catch (Exception e) {
            Timber.e(e, "Decompress unzip");
        }
    }

    // Compares canonical paths, so ".." segments and symbolic links are resolved first. Example:
    // with destDirectory /data/out, the entry "../x.txt" resolves to /data/x.txt and is rejected.
    // Appending the separator also rejects a sibling such as /data/outside, which shares the text
    // prefix /data/out.
    private static void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
        String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();
        String outputFilePath = outputFile.getCanonicalPath();
        if (!outputFilePath.equals(destDirCanonicalPath)
                && !outputFilePath.startsWith(destDirCanonicalPath + File.separator)) {
            throw new Exception(String.format(
                "Found Zip Path Traversal Vulnerability with %s", outputFilePath));
        }
    }

    // Creates dst if needed, then moves src's whole size through FileChannel.transferTo. Unlike
    // the other helpers, this one throws IOException instead of logging it, and it closes both
    // streams either way.
    public static void copy(File src, File dst) throws IOException {
        if (!dst.exists() && !dst.createNewFile()) {
            throw new IOException("Cannot create file " + dst.getAbsolutePath());
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            // FileOutputStream truncates an existing dst, so old content longer than src does not
            // remain.
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    // Copies the content behind uri into a new file in the app's downloads storage and returns
    // that file.
    public static File resolveContent(Context ctx, String prefix, String fileType, Uri uri) {
        File destFile = null;
        try {
            String fileName = getFilenameFromUri(ctx, uri);
            if (fileName != null) {
                // Keeps only the last path component, so a display name that contains slashes
                // cannot place the file in another folder.
                fileName = new File(fileName).getName();
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(fileName)) {
                // Falls back to the current time in milliseconds when no name can be found.
                fileName = Long.toString(System.currentTimeMillis());
            }
            // The name is prefix, underscore and file name, plus an extension only when fileType
            // is non-empty. For example, prefix "scan", name "page.jpg" and fileType "pdf" give
            // "scan_page.jpg.pdf".
            destFile = InternalStorageProvider.getInstance().getAppStorage().downloads()
                    .newFile(prefix.concat("_").concat(fileName) + (fileType.isEmpty() ? "" : ("."  + fileType)));
            InputStream stream = ctx.getContentResolver().openInputStream(uri);
            FileUtils.writeStreamToFile(stream, destFile);
        } catch (IOException e) {
            Timber.e(e);
        }
        // Returns null when an IOException happens before the file is created. Once created, the
        // file is returned even if the copy failed, since writeStreamToFile only logs.
        return destFile;
    }

    public static String getFilenameFromUri(Context context, Uri contentUri) {
        // The permission result is only logged, and the lookup below runs either way.
        int permissionResult = context.checkCallingOrSelfUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Timber.i("FLAG_GRANT_READ_URI_PERMISSION Permission result: " + permissionResult);

        String fileName = "";
        String scheme = contentUri.getScheme();

        // File URIs use their last path segment and content URIs are asked for their display name.
        // Any other scheme returns an empty string.
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            fileName = contentUri.getLastPathSegment();
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String[] projection = {OpenableColumns.DISPLAY_NAME, "mime_type"};
            Cursor metaCursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (metaCursor != null && metaCursor.getCount() != 0) {
                metaCursor.moveToFirst();
                fileName = metaCursor.getString(metaCursor.getColumnIndexOrThrow(projection[0]));
                // A display name without an extension gets one from the provider's MIME type, so
                // "report" with application/pdf becomes "report.pdf".
                if (getFileExtension(fileName).isEmpty()) {
                    metaCursor.moveToFirst();
                    int mimeIndex = metaCursor.getColumnIndex(projection[1]);
                    String mimeType = mimeIndex >= 0 ? metaCursor.getString(mimeIndex) : null;
                    if (mimeType != null && !mimeType.isEmpty()) {
                        fileName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    }
                }
            }
            if (metaCursor != null) {
                metaCursor.close();
            }
        }
        return fileName;
    }

    // Returns "" for a file that does not exist, even when its name has an extension.
    public static String getFileExtension(File file) {
        if (file.exists()) {
            String fileName = file.getName();
            return getFileExtension(fileName);
        }
        return "";
    }

    public static String getMimeType(Context context, File file) {
        Uri selectedUri = Uri.fromFile(file);
        String fileExtension;
        String mimeType;
        // The extension is looked up in MimeTypeMap, which returns null for an extension it does
        // not know.
        if (ContentResolver.SCHEME_FILE.equals(selectedUri.getScheme())) {
            fileExtension = getFileExtension(file);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        } else {
            mimeType = context.getContentResolver().getType(selectedUri);
        }

        return mimeType;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content URIs ask the ContentResolver. Other URIs take the extension from the URI text
        // and look it up in lower case.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    public static boolean isImageMimeType(String mimeType) {
        // Only JPEG and PNG count, so other image types such as GIF return false.
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType);
    }

    public static String getFileExtension(String file) {

        // Splits on dots, drops empty pieces and returns the last piece when at least two remain.
        // For example, "a.tar.gz" gives "gz", while "readme", ".bashrc" and "name." all give "".
        List<String> pathSegments = Splitter.on('.').omitEmptyStrings().splitToList(file);
        if (pathSegments.size() < 2) {
            return "";
        } else {
            return pathSegments.get(pathSegments.size() - 1);
        }
    }

    public static boolean isFileExists(String uri) {
        File file = new File(uri);
        return file.exists();
    }

    public static Uri convertUriForFileProvider(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, FileProvider builds a content URI under the fixed authority
            // string, which must match a provider declared for the app. Older versions keep a
            // plain file URI.
            uri = FileProvider.getUriForFile(context, "com.norranex.work_order_invoice.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static boolean grantUriPermissionForFileProvider(Context context, Uri uri, Intent intent) {
        PackageManager pm = context.getPackageManager();
        boolean hasPermission = false;
        // Grants read access on uri to the package of every activity that can handle the intent.
        // Returns false when no activity matches, in which case nothing was granted.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            hasPermission = true;
        }
        return hasPermission;
    }

    public static Uri convertUriForFileProvider(Context context, Uri uri) {
        Uri fileUri = uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Treats the URI's path as a local file path before converting it. Below API 21 the
            // URI is returned unchanged.
            File file = new File(uri.getPath());
            fileUri = convertUriForFileProvider(context, file);
        }
        return fileUri;
    }

    /**
     * Add postfix to filename: "test.jpg" --> "test_postfix.jpg"
     */
    public static String addPostfixToFileName(String fileName, String dotDelimiter, String postfix) {
        // Uses the last occurrence of dotDelimiter, so "a.b.jpg" with postfix "_x" becomes
        // "a.b_x.jpg". Without a delimiter the postfix is appended, so "test" gives "test_x".
        int lastDotIndex = fileName.lastIndexOf(dotDelimiter);
        if (lastDotIndex > -1) {
            return new StringBuilder(fileName).insert(lastDotIndex, postfix).toString();
        } else {
            return fileName + postfix;
        }
    }

    public static boolean isLocalFile(String fileName) {
        // Null or empty names count as local. Any other name is local unless it starts with
        // "http", which covers both http and https.
        return !org.apache.commons.lang3.StringUtils.isNotEmpty(fileName) || !fileName.startsWith("http");
    }
}
