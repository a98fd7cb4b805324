/*
 * Builds the datasource submit action for an advanced control. Edit mode produces an update
 * submission aimed at the control's update form, and any other mode an add submission aimed at its
 * add form. The multiple-adding flag is copied from that form's own datasource action, but only
 * when the config holds the form as a universal form.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class AdvancedControlAction {

    public static FormAction from(AdvancedControl control, int mode) {
        FormAction submitAction = new FormAction("submitByDatasource");
        submitAction.setDataSourceId(control.getDataSourceId());

        DataSourceEnums.SubmissionType type;
        String formControlId;
        if (mode != SFormValue.MODE_EDIT) {
            type = DataSourceEnums.SubmissionType.ADD;
            formControlId = control.getAddFormControlId();
        } else {
            type = DataSourceEnums.SubmissionType.UPDATE;
            formControlId = control.getUpdateFormControlId();
        }

        submitAction.setSubmissionType(type);

        Config config = NorranexApplication.getConfig();
        // The form id is the part before the first underscore, so "12_3" looks up "12". An id
        // without an underscore is used whole, and the id must not be null.
        String formId = formControlId.split("_")[0];

        if (config != null && StringUtils.isNotEmpty(formId)) {
            Control formControl = config.getControlById(formId);
            if (formControl != null && formControl instanceof UniversalForm) {
                UniversalForm form = (UniversalForm) formControl;
                FormAction formAction = form.getDataSourceAction();
                if (formAction != null) {
                    boolean isMultipleAdding = formAction.isMultipleAdding();
                    submitAction.setMultipleAdding(isMultipleAdding);
                }
            }
        }

        return submitAction;
    }
}
