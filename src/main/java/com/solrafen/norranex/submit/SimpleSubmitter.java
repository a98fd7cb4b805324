/*
 * Runs a form submission off the main thread and then shows its outcome on the main thread.
 * submit() reports the start to the SubmissionListener, then builds the request inside an RxJava
 * Single on the io scheduler and delivers the result on the main thread. If a submission does not
 * finish, it is saved to the outgoing database. The results then go to an optional visible report
 * and to a FormSubmitResultsHandler, which calls back onHandled or onError; these in turn fire the
 * finished or error event. destroy() disposes the pending work and drops the listener, so no later
 * events reach it.
 */
package com.solrafen.norranex.submit;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.handlers.VisibleReportHandler;
import com.solrafen.norranex.ui.activities.FormSubmitResultsHandler;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SimpleSubmitter implements Submitter, FormSubmitResultsHandler.HandleListener {
    private final Context context;
    private final UniversalForm universalForm;
    private final SFormValue formValue;
    private final List<FormAction> formActions;
    private final boolean isOnline;
    private final FormSubmitTaskRecord.UserChosenReportType reportType;
    /**
     * Holds the running subscription so destroy() can cancel delivery of a result that is still
     * pending.
     */
    private final CompositeDisposable compositeDisposable;
    private SubmissionListener submissionListener;

    public SimpleSubmitter(
            Context context,
            UniversalForm universalForm,
            SFormValue formValue,
            List<FormAction> formActions,
            boolean isOnline,
            FormSubmitTaskRecord.UserChosenReportType reportType) {
        this.context = context;
        this.universalForm = universalForm;
        this.formValue = formValue;
        this.formActions = formActions;
        this.isOnline = isOnline;
        this.reportType = reportType;
        this.compositeDisposable = new CompositeDisposable();
    }

    @Override
    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    @Override
    public void submit() {
        // Fired synchronously on the caller's thread, before any background work begins.
        fireSubmissionStarted();
        Disposable disposable = runSubmission()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlingResults, throwable -> {
                    // Any exception thrown inside runSubmission, including one from the submit
                    // itself, ends up here on the main thread.
                    Timber.e(throwable);
                    fireSubmissionError(throwable);
                });
        compositeDisposable.add(disposable);
    }

    @Override
    public void destroy() {
        // After clear(), a pending result is no longer delivered, and with the listener set to
        // null every fire method does nothing.
        compositeDisposable.clear();
        submissionListener = null;
    }

    private Single<SubmitterResult> runSubmission() {
        return Single.create(emitter -> {
            SubmitInfoRecord submitInfo = SubmitUtils.getSubmitInfo();
            // This local list shadows the field. The cleared list, not the configured one, is what
            // gets submitted.
            List<FormAction> formActions = SubmitUtils.clearActions(this.formActions, this.universalForm, this.formValue);
            SubmitFormData submitFormData = new SubmitFormData(this.universalForm);
            submitFormData.setSubmitInfo(submitInfo);
            submitFormData.setActions(formActions);
            submitFormData.setFormRequestId(Utils.guid());
            // Submits a clone keyed by the same control id instead of the live form value held by
            // this object.
            submitFormData.setFormValue(this.formValue.clone(this.formValue.getControlId()));
            submitFormData.setReportType(this.reportType);
            SyncFormSubmit formSubmit = new SyncFormSubmit();
            // The finally block saves an unfinished submission even when submit throws. The
            // exception still propagates afterwards and reaches the error path of the Single.
            try {
                formSubmit.submit(submitFormData, this.isOnline);
            } finally {
                if (!submitFormData.isFinished()) {
                    saveInDatabase(submitFormData);
                }
            }

            List<ActionResult> actionResults = formSubmit.getResults();
            // The unfinished count is refreshed only when submit info exists, and only after any
            // save to the outgoing database has happened.
            if (submitInfo != null) {
                SubmitUtils.updateUnfinishedCount(context, submitInfo.getAppDbId(), submitInfo.getBranch());
            }

            Report report = null;
            // A report is built only when online. Offline it stays null, and handlingResults then
            // skips the visible report.
            if (isOnline) {
                //build Report with formName, sharingMode, reportDialogTitle and isInputSelected from the form
                report = new Report();
                report.formName = universalForm.getTitle();
                report.sharingMode = universalForm.getFormReportSharingMode();
                report.reportDialogTitle = universalForm.getReportDialogText();
                report.isInputSelected = isInputSelected(universalForm, formValue);
            }

            //create SubmitterResult with fields actionResults, report, show messages, successfulSubmitMessage
            SubmitterResult result = new SubmitterResult(actionResults, report,
                    universalForm.isShowMessages(), universalForm.getSuccessfulSubmitMessage());
            // Once the subscription has been disposed, the result is dropped rather than emitted.
            if (!emitter.isDisposed()) {
                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Returns true only when the form names a boolean input with a non-blank id, that control is a
     * BooleanInput, the form value has a value for it, and its text equals the yes value exactly.
     * For example, with a yes value of "1", the text "1" gives true, while "true" or a missing
     * value gives false.
     */
    private boolean isInputSelected(UniversalForm control, SFormValue formValue) {
        String inputId = control.getBooleanInputForChoiceId();
        if (StringUtils.isNotBlank(inputId)) {
            Control c = control.getControlByControlId(inputId);
            SValue value = formValue.getValueByControlId(inputId);
            if (c instanceof BooleanInput && value != null) {

                String val = value.getTextValue();
                return ((BooleanInput) c).getYesValue().equals(val);
            }
        }
        return false;
    }

    private void saveInDatabase(SubmitFormData submitFormData) {
        Timber.d("saveInDatabase");
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(submitFormData);
        SubmitUtils.saveFormToOutgoing(NorranexApplication.getContext(), formSubmitTaskRecord);
    }


    /**
     * Runs on the main thread. The visible report, when present, is handled before the message
     * handler, and completion is signalled later through onHandled or onError.
     */
    private void handlingResults(SubmitterResult submitterResult) {
        Report report = submitterResult.getReport();
        if (report != null) {
            VisibleReportHandler visibleReportHandler = new VisibleReportHandler(context, report);
            visibleReportHandler.handleResults(submitterResult.getActionResults());
        }

        FormSubmitResultsHandler handler = new FormSubmitResultsHandler(context, submitterResult.isShowMessages(), submitterResult.getSuccessfulSubmitMessage(), isOnline);

        handler.setHandleListener(this);
        handler.handle(submitterResult.getActionResults());
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    private void fireSubmissionFinished() {
        if (submissionListener != null) {
            submissionListener.onSubmissionFinished();
        }
    }

    private void fireSubmissionError(Throwable throwable) {
        if (submissionListener != null) {
            submissionListener.onSubmissionError(throwable);
        }
    }

    @Override
    public void onHandled() {
        fireSubmissionFinished();
    }

    @Override
    public void onError(Exception e) {
        fireSubmissionError(e);
    }
}
