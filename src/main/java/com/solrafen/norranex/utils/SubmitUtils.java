/*
 * Stores, updates and removes queued form submissions through FormSubmitTaskHelper and builds
 * their records. Every database helper here opens a helper, logs errors instead of rethrowing most
 * of them, and closes the helper in finally. compileSubmitTask turns SubmitFormData into an
 * unfinished FormSubmitTaskRecord, storing the UniversalForm as JSON with a type tag that
 * getUniversalFormFromRecord later uses to choose the class to read it back into. getSubmitInfo
 * snapshots app, user and subscription details, while getFormAction and clearActions decide which
 * actions a submission runs.
 */
package com.solrafen.norranex.utils;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.GsonBuilder;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppInfo;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.json.jackson.NorranexObjectMapper;
import com.solrafen.norranex.submit.SubmitFormData;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import timber.log.Timber;

public class SubmitUtils {

    /**
     * Any exception is logged and swallowed, so callers can't tell whether the update happened.
     */
    public static void updateFormSubmissionTask(Context context, FormSubmitTaskRecord record) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.update(record);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            helper.close();
        }

    }

    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord record) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            // Only SQLException is caught here; other runtime exceptions still propagate after the
            // helper is closed.
            helper.add(record);
        } catch (SQLException e) {
             Timber.e(e);
        } finally {
            helper.close();
        }
    }

    public static void updateUnfinishedCount(Context context, int appDbId, int branch) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            long unfinishedCount = helper.getUnfinishedCount(appDbId, branch);
            // The long count is narrowed to int before being stored.
            Utils.setUnfinishedSubmissions((int) unfinishedCount);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            helper.close();
        }
    }

    public static void removeFormSubmissionTask(Context context, Integer formSubmitId) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            // The submit info id is read before the task row is deleted so the linked
            // SubmitInfoRecord can be removed afterwards. If the lookup throws, or no record comes
            // back, the exception is logged and nothing is removed.
            FormSubmitTaskRecord record = helper.selectFormSubmitOne(formSubmitId);
            SubmitInfoRecord submitInfoRecord = record.getSubmitInfo();
            Integer submitInfoId = (submitInfoRecord == null) ? null : submitInfoRecord.getId();

            helper.removeFormSubmit(formSubmitId);

            if (submitInfoId != null) {
                helper.removeSubmitInfo(submitInfoId);
            }

        } catch (Exception e) {
            Timber.e(e);
        } finally {
            helper.close();
        }
    }

    public static FormSubmitTaskRecord compileSubmitTask(SubmitFormData submitData) {
        FormSubmitTaskRecord record = new FormSubmitTaskRecord();
        // One timestamp fills both createdAt and lastUpdateAt, so a new record starts with them
        // equal.
        Date date = Calendar.getInstance().getTime();

        addUniversalFormToRecord(record, submitData.getUniversalForm());
        record.setSubmitInfo(submitData.getSubmitInfo());
        record.setFinished(false);
        record.setCreatedAt(date);
        record.setLastUpdateAt(date);
        record.setUserChosenReportType(submitData.getReportType());
        record.setFormValue(submitData.getFormValue());
        record.setSuccessfullyPrepared(submitData.isSuccessfullyPrepared());
        record.setFormRequestId(submitData.getFormRequestId());

        List<FormAction> actions = submitData.getActions();
        if (actions != null) {
            // Actions are appended to the record's existing list; a null action list leaves that
            // list unchanged.
            record.getActions().getList().addAll(actions);
        }
        return record;
    }

    public static void addUniversalFormToRecord(FormSubmitTaskRecord record, UniversalForm universalForm) {
        String json = null;
        try {
            json = NorranexObjectMapper.getInstance().writeValueAsString(universalForm);
        } catch (JsonProcessingException e) {
            // If serialization fails, json stays null and is still stored, while the type tag is
            // computed independently.
            Timber.e(e, "toJson: " + e.getMessage());
        }

        FormSubmitTaskRecord.UniversalFormControlType type = FormSubmitTaskRecord
                .UniversalFormControlType.getControlType(universalForm);

        record.setUniversalFormControl(json);
        record.setUniversalFormControlType(type);
    }

    public static UniversalForm getUniversalFormFromRecord(FormSubmitTaskRecord record) throws IOException {
        FormSubmitTaskRecord.UniversalFormControlType type = record.getUniversalFormControlType();
        String jsonString = record.getUniversalFormControl();

        // The stored tag is mapped to the class Jackson reads into, so it must match what
        // getControlType produced when the record was saved.
        Class clazz = FormSubmitTaskRecord.UniversalFormControlType.getClazz(type);
        return (UniversalForm) NorranexObjectMapper.getInstance().readValue(jsonString, clazz);
    }

    public static SubmitInfoRecord getSubmitInfo() {
        Config config = NorranexApplication.getConfig();
        String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        int appDbId = config.getAppDbId();
        String appId = config.getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        boolean isSubscriber = PurchaseHelper.isSubscriptionPurchased();
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        AppInfo appInfo = appModule.getAppInfo();
        int branch = appModule.getAppLoadRequest().getBranch();
        // The version falls back to 0 when no AppInfo is loaded.
        long appVersion = (appInfo == null) ? 0 : appInfo.getVersion();
        String appState = config.getAppState();

        SubmitInfoRecord record = new SubmitInfoRecord();
        record.setProcessorUrl(processorUrl);
        record.setAppDbId(appDbId);
        record.setAppId(appId);
        record.setUserId(userId);
        record.setSubscriber(isSubscriber);
        record.setAppVersion(appVersion);
        record.setBranch(branch);
        // App state is copied only when it has at least one character; otherwise the record's
        // field is left as it was.
        if (appState.length() > 0) {
            record.setAppState(appState);
        }

        return record;
    }

    public static SubmitInfoRecord submitInfoFromJson(String json) {
        // Each call creates a new Gson, which maps JSON fields onto SubmitInfoRecord by field
        // name.
        return new GsonBuilder().create().fromJson(json, SubmitInfoRecord.class);
    }

    /**
     * A control that isn't a UniversalForm but counts as a PDF form control is first replaced by
     * its PDF control. The result is the form's action list, or null for any other control. When
     * report sharing is on, the form has no email action and isn't a PDF form, an "email" action
     * is appended to that list.
     */
    public static List<FormAction> getFormAction(Control control) {
        if (!(control instanceof UniversalForm)) {
            if (PdfFormControl.isPdfFormControl(control)) {
                control = PdfFormControl.getPdfControl(control);
            }
        }

        List<FormAction> actions = null;

        if (control instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) control;
            actions = form.getActions();

            if (form.isEnableFormReportSharing()) {
                FormAction emailAction = form.getEmailAction();

                if (emailAction == null && !PdfFormControl.isPdfFormControl(form)) {
                    FormAction formAction = new FormAction();
                    formAction.setActionType("email");
                    actions.add(formAction);
                }
            }
        }
        return actions;
    }

    public static List<FormAction> clearActions(List<FormAction> actions, UniversalForm control,
                                                SFormValue formValue) {
        // Works on a copy so the caller's list is never changed.
        List<FormAction> actionList = new ArrayList<>(actions);

        boolean isPdfForm = control instanceof PdfFormControl;

        // Datasource actions are dropped only for a non-PDF form in edit mode with no datasource
        // item; example: there, [email, datasource] becomes [email].
        if (!isPdfForm && formValue.getMode() == SFormValue.MODE_EDIT) {
            if (formValue.getDatasourceItem() == null) {
                // Removing through the iterator allows deletion while looping without a
                // ConcurrentModificationException.
                ListIterator<FormAction> iterator = actionList.listIterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isDataSourceAction()) {
                        iterator.remove();
                        Timber.i("Refuse to submit to dataSource. "
                                + "Have not proper dataSource item with EDIT mode.");
                    }
                }
            }
        }

        return actionList;
    }

}
