/*
 * Implements SubmitterFactory by returning a new SimpleSubmitter for each call. Note that the
 * factory takes reportType before isOnline, while the SimpleSubmitter constructor takes isOnline
 * first, so the two arguments swap places when passed on.
 */
package com.solrafen.norranex.submit;

import android.content.Context;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

public class SimpleSubmitterFactory implements SubmitterFactory {

    @Override
    public Submitter getSubmitter(Context context,
                                  UniversalForm universalForm,
                                  SFormValue value,
                                  List<FormAction> formActions,
                                  FormSubmitTaskRecord.UserChosenReportType reportType,
                                  boolean isOnline) {
        return new SimpleSubmitter(context, universalForm, value, formActions, isOnline, reportType);
    }
}
