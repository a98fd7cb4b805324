/*
 * Holds a single process-wide InternalAppStorage. getInstance creates the provider lazily with
 * double-checked locking on a volatile field. init must run before getAppStorage, which otherwise
 * throws IllegalStateException. Calling init again builds a fresh storage and replaces the
 * previous one.
 */
package com.solrafen.norranex.storage;

public class InternalStorageProvider {

    private InternalAppStorage INTERNAL_STORAGE = null;

    private volatile static InternalStorageProvider instance;

    public static InternalStorageProvider getInstance() {
        if (instance == null) {
            synchronized (InternalStorageProvider.class) {
                if (instance == null) {
                    instance = new InternalStorageProvider();
                }
            }
        }
        return instance;
    }

    private InternalStorageProvider() {
    }

    /**
     * Each call constructs a new InternalAppStorage, which creates its directories on disk.
     */
    public synchronized void init(StorageConfiguration configuration) {
        InternalAndroidStorage androidStorage = new InternalAndroidStorage(configuration);
        INTERNAL_STORAGE = new InternalAppStorage(androidStorage,
                configuration.getAppKey(), configuration.getFilenameGenerator());
    }

    public AppStorage getAppStorage() {
        if (INTERNAL_STORAGE == null) {
            throw new IllegalStateException("InternalStorageProvider is not initialized. Call init first");
        }
        return INTERNAL_STORAGE;
    }

}
