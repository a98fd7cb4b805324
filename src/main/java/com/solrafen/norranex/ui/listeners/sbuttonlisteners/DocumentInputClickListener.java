/*
 * Base click handler for a document input. With no value yet it lets the user pick a document;
 * otherwise it shows a dialog of actions that subclasses supply and handle by index. Picking goes
 * straight to an in-app file browser unless the input is used for import, in which case a dialog
 * offers a system document chooser or the file browser. Both paths run only through the storage
 * permission helper. The file browser hands the chosen file to the view's implementation, while
 * the chooser's result returns through ActivityResultBus under a request code tied to the control
 * id.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.io.File;

import timber.log.Timber;

public abstract class DocumentInputClickListener implements Executor {

    protected final Context context;
    protected final DocumentUploadInput input;
    protected final SDocumentInputView inputView;

    public DocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
        this.context = context;
        this.input = input;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        // The keyboard is hidden before any dialog appears.
        Utils.hideKeyboard(context, inputView);
        SValue value = inputView.getValue();
        // A null value and an empty value both count as no document yet.
        if (value == null || value.isEmpty()) {
            chooseDocument();
        } else {
            showDocumentActions();
        }
    }

    protected void chooseDocument() {
        // Inputs that are not used for import skip the choice dialog.
        if (!input.isUseForImport()) {
            startFileDialog();
            return;
        }

        // Index 0 opens the system chooser and index 1 the file browser; any other index does
        // nothing. These labels are fixed strings, not localized ones.
        String[] actionName = new String[]{"From cloud storage",
                "From local storage"};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        createIntent();
                        break;
                    case 1:
                        startFileDialog();
                        break;

                }
            }
        };
        // The title comes from the subclass.
        String dialogTitle = getChooseDialogTitle();

        new AlertDialog.Builder(context)
                .setItems(actionName, listener)
                .setTitle(dialogTitle)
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

    private void showDocumentActions() {
        String[] actions = getDocumentActions();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is passed on unchanged, so it must match the order of the array from
                // getDocumentActions.
                processDocumentAction(which);
            }
        };

        new AlertDialog.Builder(context)
                .setItems(actions, listener)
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

    protected abstract String getChooseDialogTitle();

    private void createIntent() {
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                startIntent();
            }
        });
    }

    private void startIntent() {
        Intent documentPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        documentPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type here and the file mask below both come from the view's implementation.
        documentPickerIntent.setType(inputView.getImpl().getMimeType());

        SBundle bundle = new SBundle(input.getControlId());
        // Only the control id goes into the bundle, so the result handler can match the returned
        // request code to this input.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);

        Activity activity = (Activity) context;
        Intent intent = Intent.createChooser(documentPickerIntent, "");
        // If no activity can handle the chooser, an error is logged and a toast shown instead of
        // starting it.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Timber.e("No document sources found on device");
            Toast.makeText(context, "No document sources found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startFileDialog() {
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                openFileStorage();
            }
        });
    }

    private void openFileStorage() {
        // Browsing starts at a fixed directory under external storage.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.setFileEndsWith(inputView.getImpl().getFileMask());
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                // The selected file goes straight to the view's implementation; this path uses no
                // request code.
                inputView.getImpl().setResultFile(file);
            }
        });
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    /**
     * The returned labels are listed in order, and each list index later reaches
     * processDocumentAction.
     */
    protected abstract String[] getDocumentActions();

    /**
     * Package-private, so subclasses that implement it must be in this package.
     */
    abstract void processDocumentAction(int which);

}
