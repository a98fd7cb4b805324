/*
 * A SubmitTaskBase subclass that passes all its constructor arguments unchanged to the base class
 * and returns false from needRunListOperation, turning off that base-class hook for this task.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.values.SFormValue;

public class SendToEmailTask extends SubmitTaskBase {

    public SendToEmailTask(UniversalForm formControl, FormAction formAction, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo, String formRequestId) {
        super(formControl, formAction, formValue, userChosenReportType, submitInfo, formRequestId);
    }

    @Override
    protected boolean needRunListOperation() {
        return false;
    }

}
