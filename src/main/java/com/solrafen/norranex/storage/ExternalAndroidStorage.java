/*
 * Resolves the device's shared public folders for the app. The downloads folder is the top-level
 * public Downloads folder itself. Photos, music, pictures and documents each get a subfolder named
 * after the app label from the configuration.
 */
package com.solrafen.norranex.storage;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ExternalAndroidStorage {

    /**
     * Read once at construction; the label text is used directly as a folder name, so every folder
     * except downloads() is specific to this label.
     */
    private final String appLabel;

    public ExternalAndroidStorage(StorageConfiguration configuration) {
        this.appLabel = configuration.getAppLabel();
    }

    /**
     * No label subfolder here, so files land beside those of every other app using the shared
     * Downloads folder.
     */
    public File downloads() {
        return getExternalPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public File photos() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_DCIM), appLabel);
    }

    public File media() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_MUSIC), appLabel);
    }

    public File pictures() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
    }

    public File documents() {
        return new File(getDocumentsDir(), appLabel);
    }

    private File getDocumentsDir() {
        // Environment.DIRECTORY_DOCUMENTS exists only since API 19, so older APIs use the plain folder name.
        return getExternalPublicDirectory(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Environment.DIRECTORY_DOCUMENTS : "Documents");
    }

    private static File getExternalPublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}
