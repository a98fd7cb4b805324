package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.sql.SQLException;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SPdfButtonFormClick extends SFormButtonClick {
    /**
     * Must be an Activity, and an RxPermissionDispatcherActivity for the cloud path, because both
     * pickers cast it.
     */
    private Context context;

    public SPdfButtonFormClick(Context context, Control control, SFormValue parentFormValue) {
        super(control, parentFormValue);
        this.context = context;
    }

    /**
     * Reads the saved record stored under the PDF control's id with an empty second key, and
     * returns the first SPdfFormValue whose control id matches. It returns null when there is no
     * record, no match or an SQLException. The finally block closes the helper in every case.
     */
    private SPdfFormValue getSavedValueForControl(Control control) {
        final SaveFormValueHelper saveFormValueHelper = SaveFormValueHelper.getHelper(context);
        SPdfFormValue savedValue = null;
        try {
            final PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
            SaveFormValueRecord record = saveFormValueHelper.selectOne(pdfFormControl.getControlId(), "");
            if (record != null) {
                for (SValue value : record.getFormValue().getValues()) {
                    if (value instanceof SPdfFormValue && value.getControlId().equals(pdfFormControl.getControlId())) {
                        savedValue = (SPdfFormValue) value;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            saveFormValueHelper.close();
        }
        return savedValue;
    }

    /**
     * Deletes the saved record for the PDF control if one exists. SQL errors are swallowed, and
     * finally closes the helper.
     */
    private void resetSavedPdfFormValue(Control control) {
        final SaveFormValueHelper saveFormValueHelper = SaveFormValueHelper.getHelper(context);
        try {
            final PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
            SaveFormValueRecord record = saveFormValueHelper.selectOne(pdfFormControl.getControlId(), "");
            if (record != null) {
                saveFormValueHelper.delete(record);
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            saveFormValueHelper.close();
        }
    }

    @Override
    public void execute() {
        final PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(getControl());
        // An imported form skips the immediate push: its template is cleared, and the push waits
        // for the user's choice in the dialogs below.
        if (pdfFormControl.isImportFormAnotherApp()) {
            pdfFormControl.setPdfFormTemplate("");
        } else {
            super.execute();
        }

        // let the user pick a saved form or a new PDF source
        if (pdfFormControl.isImportFormAnotherApp()) {
            SPdfFormValue savedValue = getSavedValueForControl(getControl());
            // Reopening is offered only when the saved value has at least one PDF form field;
            // otherwise the source dialog is shown right away.
            if (savedValue != null && savedValue.getPdfFormFields() != null && !savedValue.getPdfFormFields().isEmpty()) {
                showChooseSavedOrNewDialog(pdfFormControl);
            } else {
                showChooseSourceDialog(pdfFormControl);
            }
        }
    }

    private void showChooseSavedOrNewDialog(final PdfFormControl pdfFormControl) {
        final String[] items = {
                "Open saved form",
                "Select new form"
        };
        DialogInterface.OnClickListener dialogInterfaceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 reopens the saved form by running the inherited push, and index 1 moves
                // on to choosing a new source. SPdfButtonFormClick.super is needed because a plain
                // super inside the anonymous class would refer to that class's own superclass.
                switch (which) {
                    case 0:
                        SPdfButtonFormClick.super.execute();
                        break;
                    case 1:
                        showChooseSourceDialog(pdfFormControl);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(items, dialogInterfaceListener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showChooseSourceDialog(final PdfFormControl pdfFormControl) {
        final String[] items = {
                "From cloud storage",
                "From local storage"
        };
        DialogInterface.OnClickListener dialogInterfaceListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The saved record is deleted before either source is opened, so a new pick
                // discards the earlier filled-in fields.
                resetSavedPdfFormValue(getControl());
                switch (which) {
                    case 0:
                        showIntent();
                        break;
                    case 1:
                        showFileDialog(pdfFormControl);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(items, dialogInterfaceListener)
                .setTitle("Select where to load PDF from")
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showFileDialog(final PdfFormControl control) {
        // The file dialog runs only when the write external storage permission check invokes this
        // runnable; the cloud path below uses the same check.
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                startFileDialog(control);
            }
        });
    }

    private void startFileDialog(final PdfFormControl control) {
        // The dialog starts in a fixed folder under the external storage directory, shows only
        // files ending in pdf, and does not allow selecting directories.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.setFileEndsWith("*.pdf");

        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                String filePath = file.getAbsolutePath();
                if (!filePath.startsWith("file://")) {
                    filePath = "file://" + filePath;
                }
                control.setPdfFormTemplate(filePath);
                SPdfButtonFormClick.super.execute();
            }
        });
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    private void showIntent() {
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                startIntent();
            }
        });
    }

    private void startIntent() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("application/pdf");
        target.addCategory(Intent.CATEGORY_OPENABLE);

        // The bundle tags the request with the control id and an activityResultType of
        // chooseFromAnotherApp. The request code returned by ActivityResultBus identifies the
        // request when the result comes back.
        SBundle bundle = new SBundle(getControl().getControlId());
        bundle.getBundle().putString("activityResultType", "chooseFromAnotherApp");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((RxPermissionDispatcherActivity) context).startActivityForResult(Intent.createChooser(target, ""), requestCode);
    }

}
