/*
 * Keeps a single provider per process, created lazily by getInstance with double-checked locking.
 * Its init wraps an ExternalAndroidStorage built from the configuration in an ExternalAppStorage,
 * together with the configuration's app key and filename generator.
 */
package com.solrafen.norranex.storage;

/**
 * Process-wide holder for the external (shared) storage.
 */
public class ExternalStorageProvider {

    private ExternalAppStorage EXTERNAL_STORAGE = null;

    /**
     * Volatile, so a thread that skips the lock in getInstance sees either null or a fully built
     * provider, which the double-checked locking depends on.
     */
    private volatile static ExternalStorageProvider instance;

    public static ExternalStorageProvider getInstance() {
        if (instance == null) {
            synchronized (ExternalStorageProvider.class) {
                if (instance == null) {
                    instance = new ExternalStorageProvider();
                }
            }
        }
        return instance;
    }

    private ExternalStorageProvider() {
    }

    /**
     * Calling init again replaces the storage.
     */
    public synchronized void init(StorageConfiguration configuration) {
        ExternalAndroidStorage androidStorage = new ExternalAndroidStorage(configuration);
        EXTERNAL_STORAGE = new ExternalAppStorage(androidStorage,
                configuration.getAppKey(), configuration.getFilenameGenerator());
    }
}
