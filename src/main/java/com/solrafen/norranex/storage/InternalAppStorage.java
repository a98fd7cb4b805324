/*
 * Builds the app's private folder tree and hands out one StorageDir per role. Because each
 * StorageDirImpl runs mkdirs, the constructor creates all twelve directories on disk. root and
 * cache are nested under appKey. config and update sit directly in the internal files dir, shared
 * by all app keys. fonts and htmlBundles live under cache, and the remaining roles live under
 * root.
 */
package com.solrafen.norranex.storage;

import java.io.File;

public class InternalAppStorage implements AppStorage {
    private StorageDir root;

    private StorageDir cache;
    private StorageDir config;
    private StorageDir update;

    private StorageDir fonts;
    private StorageDir htmlBundles;

    private StorageDir codes;
    private StorageDir thumbnails;
    private StorageDir reports;
    private StorageDir pictures;
    private StorageDir photos;
    private StorageDir media;

    InternalAppStorage(InternalAndroidStorage internalStorage, String appKey, FilenameGenerator filenameGenerator) {
        // Example: with media mounted and key "DEFAULT", root is
        // <externalFilesDir>/<package>/DEFAULT and codes becomes
        // <externalFilesDir>/<package>/DEFAULT/codes.
        this.root = createStorageDir(internalStorage.root(), appKey, filenameGenerator);

        this.cache = createStorageDir(internalStorage.cache(), appKey, filenameGenerator);
        this.config = createStorageDir(internalStorage.internal(), "config", filenameGenerator);
        this.update = createStorageDir(internalStorage.internal(), "update", filenameGenerator);

        // Reads cache.get(), so cache must be assigned above. Moving these lines earlier would
        // throw NullPointerException.
        this.fonts = createStorageDir(cache.get(), "fonts", filenameGenerator);
        this.htmlBundles = createStorageDir(cache.get(), "htmlBundles", filenameGenerator);

        // Likewise depends on root being assigned first.
        this.codes = createStorageDir(root.get(), "codes", filenameGenerator);
        this.thumbnails = createStorageDir(root.get(), "thumbnails", filenameGenerator);
        this.reports = createStorageDir(root.get(), "reports", filenameGenerator);
        this.pictures = createStorageDir(root.get(), "pictures", filenameGenerator);
        this.photos = createStorageDir(root.get(), "photos", filenameGenerator);
        this.media = createStorageDir(root.get(), "media", filenameGenerator);

    }

    @Override
    public StorageDir root() {
        return root;
    }

    @Override
    public StorageDir codes() {
        return codes;
    }

    @Override
    public StorageDir thumbnails() {
        return thumbnails;
    }

    @Override
    public StorageDir reports() {
        return reports;
    }

    @Override
    public StorageDir pictures() {
        return pictures;
    }

    @Override
    public StorageDir photos() {
        return photos;
    }

    /**
     * @return Cache folder for files we can re-download from the internet
     */
    @Override
    public StorageDir downloads() {
        // Downloads share the cache folder itself. Downloaded files therefore sit next to the
        // fonts and htmlBundles subfolders.
        return cache;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    /**
     * An empty appKey makes root and cache the base folders themselves instead of a keyed
     * subfolder.
     */
    private StorageDir createStorageDir(File rootDir, String subfolder, FilenameGenerator filenameGenerator) {
        return subfolder.isEmpty() ? new StorageDirImpl(rootDir, filenameGenerator) :
                StorageDirImpl.create(rootDir, subfolder, filenameGenerator);
    }
}
