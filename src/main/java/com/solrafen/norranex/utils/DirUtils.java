/*
 * Thin file-system helpers over Commons IO and java.io.File for emptying, copying and creating
 * directories.
 */
package com.solrafen.norranex.utils;

import java.io.File;
import java.io.IOException;

public class DirUtils {

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void clearDirectory(File directory) throws IOException {
        // When deleting fails, Commons IO reports it as an IOException.
        org.apache.commons.io.FileUtils.cleanDirectory(directory);
    }

    /**
     * Copies the directory with all it holds; the destination is created when missing.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceDirectory, File destinationDirectory) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(sourceDirectory, destinationDirectory);
    }

    /**
     * Creates the directory and its missing parents.
     */
    public static void createDirectory(File directory) {
        // An existing directory is left as it is.
        directory.mkdirs();
    }
}
