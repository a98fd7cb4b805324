/*
 * Saves and restores a form's entered values in a local database, keyed by a form control id and
 * the primary key of the item the form shows. loadFormInputsFromDatabase merges a saved record
 * into the live SFormValue. storeFormDataToDatabase writes only the values of input and PDF form
 * controls, and resetSavedData deletes the record. Each method gets the helper from the stored
 * context and closes it in a finally block. The item key falls back to the parent item's primary
 * key, and to an empty string when the form value has no item.
 */
package com.solrafen.norranex.ui.view.form;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.InvalidClassException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FormValueDatabaseInteractor {

    private final Context applicationContext;

    public FormValueDatabaseInteractor(Context context) {
        applicationContext = context;
    }

    /**
     * Returns true only when a saved, non-empty value set was found and merged. Each loaded value
     * takes the enabled and visible state of the current value with the same control id, so
     * restored data keeps the form's present state, and is then added to the form value.
     */
    public boolean loadFormInputsFromDatabase(Control formControl, SFormValue formValue) {

        boolean hasValues = false;
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(applicationContext);
        String formId = formControl.getControlId();
        String datasourceItemKey = getDatasourceItemKeyForDatabase(formValue);
        try {
            SaveFormValueRecord savedValueRecord = helper.selectOne(formId, datasourceItemKey);
            if (savedValueRecord != null) {
                SFormValue controlValues = savedValueRecord.getFormValue();
                if (controlValues != null) {
                    hasValues = !controlValues.isEmpty();
                    if (hasValues) {
                        for (SValue loadedValue : controlValues.getValues()) {
                            SValue oldValue = formValue.getValueByControlId(loadedValue.getControlId());
                            if (oldValue != null) {
                                loadedValue.setEnabled(oldValue.isEnabled());
                                loadedValue.setVisible(oldValue.isVisible());
                            }
                            formValue.addControlValue(loadedValue);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Only this cause leads to deleting the record; any other SQL error is just logged,
            // and the form keeps its current values.
            if (e.getCause() instanceof InvalidClassException) {
                // stored data has an incompatible format, remove it
                try {
                    helper.delete(formId, datasourceItemKey);
                } catch (Exception e1) {
                    Timber.e(e1);
                }
            }
            Timber.e(e);
        } finally {
            helper.close();
        }
        return hasValues;
    }

    /**
     * A container is unwrapped first so the control id matches the one storeFormDataToDatabase
     * saves under. SQL errors are logged, not rethrown.
     */
    public void resetSavedData(SFormValue formValue, Control control) {
        SaveFormValueHelper helper = getHelper();
        try {
            if (control.isControlContainer()) {
                control = control.getWrappedControl();
            }
            helper.delete(helper.selectOne(control.getControlId(), getDatasourceItemKeyForDatabase(formValue)));
        } catch (SQLException e) {
            Timber.e(e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Builds a new SFormValue under the unwrapped control's id and copies in only values whose
     * control is a FormInput or PdfFormControl. A value whose control lookup throws is logged and
     * skipped, and a save error is logged, not rethrown.
     */
    public void storeFormDataToDatabase(SFormValue formValue, Control control) {
        if (control.isControlContainer()) {
            control = control.getWrappedControl();
        }

        SaveFormValueRecord saveRecord = new SaveFormValueRecord();
        SFormValue sFormValue = new SFormValue(control.getControlId());
        for (SValue sValue : formValue.getValues()) {
            try {
                Control childControl = NorranexApplication.getConfig().getControlById(sValue.getControlId());
                if (childControl instanceof FormInput || childControl instanceof PdfFormControl) {
                    sFormValue.addControlValue(sValue);
                }
            } catch (Exception e) {
                Timber.e(e, "Save form value");
            }

        }
        String formId = sFormValue.getControlId();
        String datasourceItemKey = getDatasourceItemKeyForDatabase(formValue);

        saveRecord.setFormId(formId);
        saveRecord.setDataSourceItemPrimaryKey(datasourceItemKey);
        saveRecord.setFormValue(sFormValue);
        SaveFormValueHelper helper = getHelper();
        try {
            helper.save(saveRecord);
        } catch (SQLException e) {
            Timber.e(e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Example: an item whose key is empty and whose parent key is P7 gives P7. No item at all
     * gives an empty string, and an item with its own key uses that key.
     */
    private String getDatasourceItemKeyForDatabase(SFormValue formValue) {
        String datasourceItemKey = "";
        if (formValue.getDatasourceItem() != null) {
            datasourceItemKey = formValue.getDatasourceItem().getPrimaryKey();
            if (StringUtils.isEmpty(datasourceItemKey)) {
                DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
                if (parentItem != null) {
                    datasourceItemKey = parentItem.getPrimaryKey();
                }
            }
        }
        return datasourceItemKey;
    }

    private SaveFormValueHelper getHelper() {
        return SaveFormValueHelper.getHelper(applicationContext);
    }
}
