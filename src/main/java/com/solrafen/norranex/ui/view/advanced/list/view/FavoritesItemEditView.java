/*
 * Edits favorites list rows. COPY mode items open the normal update form from the parent class.
 * Other items get a dialog that renames the row: the entered name is written to the item's raw
 * values and saved through DataSourceManager, the shown row value is updated only when the save
 * succeeds, and a toast reports the outcome.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FavoritesItemEditView extends DefaultItemEditView {
    private final Context context;

    public FavoritesItemEditView(AdvancedControl control, Context context) {
        super(control);
        this.context = context;
    }

    @Override
    public void edit(final DatasourceItem datasourceItem, DatasourceItem parentItem) {
        FavoritesUtils.FavoritesMode mode = FavoritesUtils.getItemMode(datasourceItem);
        if (mode == FavoritesUtils.FavoritesMode.COPY) {
            super.edit(datasourceItem, parentItem);
            return;
        }
        // Expects favoritesRowName to be present in the item's values as an SValue; it seeds the
        // dialog with the current name.
        String rowText = ((SValue) datasourceItem.getValues().get("favoritesRowName")).getTextValue();

        final EditText input = new EditText(context);
        input.setText(rowText);
        new AlertDialog.Builder(context)
                .setTitle("Enter name")
                .setView(input)
                .setPositiveButton(Utils.getLocalString("okButton","OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // Runs when OK is pressed; the dialog closes whatever setRowName decides.
                        setRowName(value, datasourceItem);
                    }
                }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

    }

    private void setRowName(String rowName, final DatasourceItem datasourceItem) {
        // An empty or null name is ignored without a toast, leaving the row unchanged.
        if (StringUtils.isEmpty(rowName)) {
            return;
        }
        // The raw map is changed before the update and is not put back when the update fails or
        // throws; only the SValue shown in the list waits for success.
        datasourceItem.getRawValues().put("favoritesRowName", rowName);

        String toastMessage;
        try {
            if (!DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), datasourceItem.getRawValues()).isSuccess()) {
                toastMessage = Utils.getLocalString("error");
            } else {
                toastMessage = Utils.getLocalString("formSubmissionMessage");
                ((SValue) datasourceItem.getValues().get("favoritesRowName")).setTextValue(rowName);
            }
        } catch (Exception e) {
            // Any exception from the update is logged and reported to the user as the same error
            // toast as a failed update.
            Timber.e(e);
            toastMessage = Utils.getLocalString("error");
        }

        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }
}
