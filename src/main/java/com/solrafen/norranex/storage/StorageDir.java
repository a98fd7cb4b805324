/*
 * Describes one storage folder. get returns the folder itself, and the newFile and newCachedFile
 * overloads build File objects inside it, with the cached ones named from a url and the overloads
 * differing in extension and collision handling.
 */
package com.solrafen.norranex.storage;

import java.io.File;

/**
 * A folder that names new files. ifFileExists: 0 replaces an existing file, 1 takes the next free
 * name, any other value gives the plain file.
 */
public interface StorageDir {

    File newFile(String fileName);

    File newFile(String fileName, int ifFileExists);

    /**
     * A file named after the url, so the same url always gives the same file.
     */
    File newCachedFile(String url);

    File newCachedFile(String url, int ifFileExists);

    File newCachedFile(String url, String defaultExtension);

    File newCachedFile(String url, String defaultExtension, int ifFileExists);

    File get();
}
