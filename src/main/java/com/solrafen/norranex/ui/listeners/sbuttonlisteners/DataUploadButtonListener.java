/*
 * Lets the user pick a file for a data upload control, either from another app through a system
 * chooser or from an in-app file browser on external storage. A tap reads the control's value from
 * the form. If that value is a non-empty SDataUploadValue on an SDataUploadInputView, it shows a
 * two-item dialog, and the chosen action runs only through the storage permission helper. The
 * other-app path hands the result to ActivityResultBus by request code. The local path stores the
 * picked path on the value and starts the upload at once.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SDataUploadInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class DataUploadButtonListener implements Executor {

    private Context context;
    private SView view;
    /**
     * Static, so the labels are localized once when the class loads; their order fixes the dialog
     * index, with 0 for another app and 1 for local storage.
     */
    private static final String[] actionName = new String[]{
            Utils.getLocalString("SelectFromAnotherApp", "Select from another app"),
            Utils.getLocalString("SelectFromLocalStorage", "Select from local storage")
    };
    private String controlId;
    private SFormValue formValue;


    public DataUploadButtonListener(Context context, SView view, Control button, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.controlId = button.getControlId();
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // Without a form value there is nothing to read, so the tap is ignored.
        if (formValue == null) {
            return;
        }

        SValue value = formValue.getValueByControlId(controlId);

        // Nothing happens if the value is missing or empty, or if either type does not match.
        if (value != null && !value.isEmpty() && value instanceof SDataUploadValue && view instanceof SDataUploadInputView) {
            showChooseSourceDialog((SDataUploadValue) value, (SDataUploadInputView) view);
        }
    }

    private void showChooseSourceDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            // Index 0 sends the chooser intent; any other index, including 1, opens local storage.
            final Runnable actionExecutor = which == 0 ? (() -> sendIntent(sValue)) : (() -> openFileStorage(sValue, dataUploadInputView));
            WriteExternalStoragePermissionHelper.checkPermission(context,actionExecutor);
        };

        new AlertDialog.Builder(context)
                .setItems(actionName, listener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    private void sendIntent(final SDataUploadValue sValue) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType(sValue));
        SBundle bundle = new SBundle(controlId);
        // The bundle carries the control id and this source tag into generateRequestCode, and the
        // same code goes to startActivityForResult below.
        bundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        Intent target = Intent.createChooser(intent, Utils.getLocalString("ExcelFileOpenedUsing", "Excel file opened using"));
        // context is cast to RxPermissionDispatcherActivity to start the chooser, so it must be
        // one.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((RxPermissionDispatcherActivity)context).startActivityForResult(target, requestCode);
    }

    private void openFileStorage(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.addFileListener(selectedFile -> {
            // The path is stored on the value before uploadFile runs.
            sValue.setLoadedPath(selectedFile.getPath());
            dataUploadInputView.uploadFile();
        });
        fileDialog.setFileEndsWith(getFileMask(sValue));
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    private String getMimeType(SDataUploadValue value) {
        // XLS documents request the xlsx MIME type and every other type accepts any file;
        // getFileMask below follows the same split with *.xlsx and *.*.
        return value.getDocumentType() == FileUploadInput.DocumentType.XLS ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "*/*";
    }

    private String getFileMask(SDataUploadValue value) {
        return value.getDocumentType() == FileUploadInput.DocumentType.XLS ? "*.xlsx" : "*.*";
    }
}
