/*
 * Chooses the app-private base folders that InternalAppStorage builds on. It picks external
 * app-specific storage when media is mounted and internal storage otherwise. The three folders are
 * computed once in the constructor and cached, so later mount or unmount events are not seen until
 * a new instance is created.
 */
package com.solrafen.norranex.storage;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class InternalAndroidStorage {

    private StorageConfiguration configuration;
    private File rootDir;
    private File internalDir;
    private File cacheDir;

    public InternalAndroidStorage(StorageConfiguration appConfig) {
        this.configuration = appConfig;
        this.rootDir = getRootDir();
        this.internalDir = getInternalDir();
        this.cacheDir = getExternalPrivateCacheDir();
    }

    public File root() {
        return rootDir;
    }

    public File cache() {
        return cacheDir;
    }

    public File internal() {
        return internalDir;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable. A read-only mount is treated like absent media.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When media is mounted, the root is a folder named after the package inside the app's
     * external files dir. The fallback is the internal files dir itself, with no package
     * subfolder, so the two layouts differ by one level.
     */
    private File getRootDir() {
        File dir = null;
        if (isExternalStorageWritable()) {
            File mediaParent = configuration.getApplicationContext().getExternalFilesDir(null);

            if (null != mediaParent) {
                dir = new File(mediaParent, configuration.getApplicationContext().getPackageName());
            }
        }
        if (null == dir) {
            // If external storage is not mounted, or access is not granted, app dirs will be placed here
            return configuration.getApplicationContext().getFilesDir();
        }
        return dir;
    }

    /**
     * Index 0 of getExternalCacheDirs is the primary external cache. A null array, an empty array
     * or a null first entry all lead to the internal cache dir.
     */
    private File getExternalPrivateCacheDir() {
        File cacheDir = null;
        if (isExternalStorageWritable()) {
            File[] caches = ContextCompat.getExternalCacheDirs(configuration.getApplicationContext());
            if (null != caches && caches.length > 0) {
                cacheDir = caches[0];
            }
        }
        if (null == cacheDir) {
            // If external storage is not mounted, or access is not granted, cache dir will be placed here
            return configuration.getApplicationContext().getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Always internal, whatever the mount state, so anything built on it stays on internal
     * storage.
     */
    private File getInternalDir() {
        return configuration.getApplicationContext().getFilesDir();
    }

}
