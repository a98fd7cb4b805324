/*
 * Wraps one directory and names File objects inside it, either from plain names or from a key such
 * as a URL that the FilenameGenerator turns into a name. The constructor runs mkdirs and ignores
 * its result. The newCachedFile variants generate a name, append an extension and then delegate to
 * newFile. Overloads without ifFileExists behave as mode 0.
 */
package com.solrafen.norranex.storage;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

class StorageDirImpl implements StorageDir {

    private final File root;
    private final FilenameGenerator generator;

    public StorageDirImpl(File root, FilenameGenerator generator) {
        this.root = root;
        this.generator = generator;
        this.root.mkdirs();
    }

    @Override
    public File newFile(String fileName) {
        return newFile(fileName, 0);
    }

    @Override
    public File newFile(String fileName, int ifFileExists) {
        File file;
        // 0: replace an existing file, 1: use the next free name, anything else: plain file
        switch (ifFileExists) {
            case 0:
                file = new File(get(), fileName);
                // Deletes the old file and ignores the result. Only a path is returned; no new
                // file is created.
                if (file.exists()) {
                    file.delete();
                }
                break;
            case 1:
                file = getNearestAvailableFileWithName(fileName);
                break;

            default:
                file = new File(get(), fileName);
                break;
        }
        return file;
    }

    /**
     * Example: if "report.pdf" exists, it tries "report(1).pdf", then "report(2).pdf", and so on.
     * "notes" becomes "notes(1)". Only the last dot counts, so "a.tar.gz" becomes "a.tar(1).gz".
     */
    private File getNearestAvailableFileWithName(String fileName) {
        String name = Files.getNameWithoutExtension(fileName);
        String extension = Files.getFileExtension(fileName);
        int i = 1;
        File file = new File(root, fileName);
        while (file.exists()) {
            file = new File(root, name + "(" + i + ")" + (StringUtils.isNotEmpty(extension) ? "." + extension : ""));
            i++;
        }
        return file;
    }

    @Override
    public File newCachedFile(String url) {
        return newCachedFile(url, getFileExtension(url));
    }

    private String getFileExtension(@Nullable String url) {
        return url != null && url.startsWith("http") ?
                FilenameUtils.getExtension(Uri.parse(url).getPath()) : FilenameUtils.getExtension(url);
    }

    @Override
    public File newCachedFile(String url, int ifFileExists) {
        return newCachedFile(url, getFileExtension(url), ifFileExists);
    }

    @Override
    public File newCachedFile(String url, String defaultExtension) {
        // The generator may return null, as Md5FilenameGenerator does when MD5 is unavailable. In
        // that case null goes back to the caller instead of a File.
        String localFileName = generator.generate(url);
        return localFileName == null ? null : newFile(getLocalFile(localFileName, defaultExtension), 0);
    }

    @Override
    public File newCachedFile(String url, String defaultExtension, int ifFileExists) {
        String localFileName = generator.generate(url);
        return localFileName == null ? null : newFile(getLocalFile(localFileName, defaultExtension), ifFileExists);
    }

    @NonNull
    private String getLocalFile(String localFileName, String defaultExtension) {
        return StringUtils.isNotBlank(defaultExtension) ? localFileName + "." + defaultExtension : localFileName;
    }

    @Override
    public File get() {
        return root;
    }


    public static StorageDir create(File rootDir, String subDir, FilenameGenerator filenameGenerator) {
        return new StorageDirImpl(new File(rootDir, subDir), filenameGenerator);
    }
}
