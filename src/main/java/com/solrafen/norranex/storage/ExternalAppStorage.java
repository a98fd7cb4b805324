/*
 * Maps the AppStorage folder roles onto the public folders from ExternalAndroidStorage. Each role
 * is wrapped in a StorageDirImpl, whose constructor runs mkdirs, so building this object creates
 * all five directories at once. Roles that have no public counterpart (root, codes, thumbnails)
 * throw UnsupportedOperationException. Callers may therefore ask only for reports, pictures,
 * photos, downloads and media.
 */
package com.solrafen.norranex.storage;

import java.io.File;

public class ExternalAppStorage implements AppStorage {
    private StorageDir reports;
    private StorageDir pictures;

    // We do not put the photos that App User has taken in the folder that is cleared after App update or uninstall.
    private StorageDir photos;
    private StorageDir downloads;
    private StorageDir media;

    /**
     * The appKey adds one more folder level. For example, label "Foo" and key "DEFAULT" put
     * reports in Documents/Foo/DEFAULT and downloads in Download/DEFAULT.
     */
    ExternalAppStorage(ExternalAndroidStorage externalStorage, String appKey, FilenameGenerator filenameGenerator) {
        this.reports = createStorageDir(externalStorage.documents(), appKey, filenameGenerator);
        this.pictures = createStorageDir(externalStorage.pictures(), appKey, filenameGenerator);
        this.photos = createStorageDir(externalStorage.photos(), appKey, filenameGenerator);
        this.downloads = createStorageDir(externalStorage.downloads(), appKey, filenameGenerator);
        this.media = createStorageDir(externalStorage.media(), appKey, filenameGenerator);
    }

    /**
     * Throws on every call instead of returning null, so a wrong storage choice fails at the call
     * site.
     */
    @Override
    public StorageDir root() {
        throw new UnsupportedOperationException("External storage does not support operation root()");
    }

    @Override
    public StorageDir codes() {
        throw new UnsupportedOperationException("External storage does not support operation codes()");
    }

    @Override
    public StorageDir thumbnails() {
        throw new UnsupportedOperationException("External storage does not support operation thumbnails()");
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

    @Override
    public StorageDir downloads() {
        return downloads;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    /**
     * An empty subfolder wraps rootDir itself, so an empty appKey puts files directly into the
     * label folder, or into the Downloads folder for downloads.
     */
    private StorageDir createStorageDir(File rootDir, String subfolder, FilenameGenerator filenameGenerator) {
        return subfolder.isEmpty() ? new StorageDirImpl(rootDir, filenameGenerator) :
                StorageDirImpl.create(rootDir, subfolder, filenameGenerator);
    }
}
