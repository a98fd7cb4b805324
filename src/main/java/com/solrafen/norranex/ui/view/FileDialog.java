/*
 * Browses the file system in a chain of dialogs, one per folder. The constructor picks the
 * starting folder, setFileEndsWith and setSelectDirectoryOption shape what is listed and offered,
 * and showDialog lists the current folder. Tapping a folder or ".." swaps currentPath and opens a
 * new dialog. Tapping a file, or the optional select button, passes a File to every registered
 * listener. The current folder is state shared by every dialog the instance shows.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * A simple file browser: lists the folders and the files that match the mask in the current
 * folder; a folder opens, ".." goes up, a file is given to the listeners.
 */
public class FileDialog {

    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    /**
     * Never null after construction; each folder opened replaces it, so the next showDialog lists
     * that folder.
     */
    private File currentPath;
    /**
     * Null means every file passes; otherwise a lower-case ending that names are compared against.
     */
    private String fileEndsWith;
    private boolean selectDirectoryOption;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        // A folder that does not exist opens its nearest existing parent.
        while (path != null && !path.isDirectory()) {
            path = path.getParentFile();
        }
        currentPath = path != null ? path : new File("/");
    }

    /**
     * A mask such as "*.pdf" keeps files with that ending; "*.*" or null keeps every file.
     */
    public void setFileEndsWith(String fileEndsWith) {
        if (fileEndsWith == null || "*.*".equals(fileEndsWith)) {
            this.fileEndsWith = null;
        } else {
            // Only the asterisks are removed and the case is folded, e.g. "*.PDF" becomes ".pdf",
            // so the match in loadFileList ignores case.
            this.fileEndsWith = fileEndsWith.replace("*", "").toLowerCase(Locale.US);
        }
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    /**
     * With the option on, the dialog also offers to choose the folder shown.
     */
    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void showDialog() {
        // Final so the click handler reads the same array the dialog was built from, and "which"
        // indexes the right name.
        final String[] fileList = loadFileList();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, (dialog, which) -> {
                    File chosenFile = getChosenFile(fileList[which]);
                    // Each step closes this dialog; a folder opens a fresh one through the
                    // recursive showDialog, so only one is on screen at a time.
                    dialog.dismiss();
                    if (chosenFile.isDirectory()) {
                        currentPath = chosenFile;
                        showDialog();
                    } else {
                        fireFileSelected(chosenFile);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (dialog, which) -> dialog.dismiss());
        if (selectDirectoryOption) {
            // Reports the folder being shown when the button is tapped, not a listed entry.
            builder.setPositiveButton(Utils.getLocalString("selectDirectoryButton", "Select directory"),
                    (dialog, which) -> fireFileSelected(currentPath));
        }
        builder.show();
    }

    private void fireFileSelected(File file) {
        // Iterates a copy so a listener may add or remove listeners while being called.
        for (FileSelectedListener listener : new ArrayList<>(fileListeners)) {
            listener.fileSelected(file);
        }
    }

    private File getChosenFile(String name) {
        if (PARENT_DIR.equals(name)) {
            // At the root this would be null, but loadFileList never lists ".." there.
            return currentPath.getParentFile();
        }
        return new File(currentPath, name);
    }

    private String[] loadFileList() {
        List<String> result = new ArrayList<>();
        // The root has no parent, so ".." appears only below it.
        if (currentPath.getParentFile() != null) {
            result.add(PARENT_DIR);
        }
        // Unreadable entries are hidden, folders always pass, and files must end with the mask,
        // e.g. "Report.PDF" passes ".pdf" but "a.txt" does not.
        File[] files = currentPath.listFiles(file -> {
            if (!file.canRead()) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            return fileEndsWith == null || file.getName().toLowerCase(Locale.US).endsWith(fileEndsWith);
        });
        // listFiles gives null when the folder cannot be read; the dialog then shows only "..", so
        // the user can still go up.
        if (files == null) {
            Timber.e("Can't list %s", currentPath);
        } else {
            // File sorts by its path, so folders and files are mixed in one name order.
            Arrays.sort(files);
            for (File file : files) {
                result.add(file.getName());
            }
        }
        return result.toArray(new String[0]);
    }
}
