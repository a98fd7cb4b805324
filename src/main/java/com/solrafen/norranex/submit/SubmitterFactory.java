/*
 * Builds the Submitter for one form from its definition, the entered value, the actions to run,
 * the report type the user chose and whether the device is online, so callers never pick a
 * Submitter implementation themselves.
 */
package com.solrafen.norranex.submit;

import android.content.Context;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

public interface SubmitterFactory {

    Submitter getSubmitter(Context context,
                           UniversalForm universalForm,
                           SFormValue value,
                           List<FormAction> formActions,
                           FormSubmitTaskRecord.UserChosenReportType reportType,
                           boolean isOnline);
}
