/*
 * Reuses all of SubmitTaskBase's sending and result handling and only answers needRunListOperation
 * with true, so every command it builds asks the server to force the list operation.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.values.SFormValue;

public class SubmitFormTask extends SubmitTaskBase {

    public SubmitFormTask(UniversalForm formConfig, FormAction action, SFormValue formValue,
                          FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo, String formRequestId) {
        super(formConfig, action, formValue, userChosenReportType, submitInfo, formRequestId);
    }

    @Override
    protected boolean needRunListOperation() {
        return true;
    }
}
