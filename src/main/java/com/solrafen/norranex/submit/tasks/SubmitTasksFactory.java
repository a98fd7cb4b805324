/*
 * Builds the ordered task lists that carry out a form submission. createPrepareTasks runs against
 * the form value and returns preparation tasks: a radio-button task always, plus an upload task
 * and a PDF task only when the caller is online and the matching check passes. createSubmitTasks
 * sorts the submission's actions, then maps each one to one task through createTask. Along the way
 * it drops data-source actions when the form is a control in auto-list mode. Both methods read the
 * application config, which createTask and needToUploadFiles use to build tasks and look up data
 * sources.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.submit.SubmitFormData;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfDocumentValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubmitTasksFactory {

    /**
     * The returned tasks follow the sorted action order, one task per action that is not skipped.
     */
    public static List<FormSubmitTask> createSubmitTasks(SubmitFormData formData) {

        List<FormAction> formActions = formData.getActions();
        SFormValue formValue = formData.getFormValue();
        SubmitInfoRecord submitInfo = formData.getSubmitInfo();
        FormSubmitTaskRecord.UserChosenReportType userChosenReportType = formData.getReportType();
        UniversalForm universalForm = formData.getUniversalForm();
        String formRequestId = formData.getFormRequestId();

        // This sorts the list returned by getActions in place. Collections.sort is stable, so
        // equal actions keep their order. For example, [email, submitLogin, submitByDatasource]
        // becomes [submitLogin, submitByDatasource, email].
        Collections.sort(formActions, new ActionComparator());

        Config config = NorranexApplication.getConfig();
        List<FormSubmitTask> submitTasks = new ArrayList<>();

        for (FormAction action : formActions) {
            // Only data-source actions are dropped for an auto-list control; every other action on
            // that form still gets a task.
            if (action.isDataSourceAction() && universalForm instanceof UniversalFormControl &&
                    ((UniversalFormControl) universalForm).isAutoListOperation()) {
                continue;
            }
            // If createTask throws for an unknown action type, no list is returned at all.
            submitTasks.add(createTask(config, universalForm, action, formValue, userChosenReportType, submitInfo, formRequestId));
        }

        return submitTasks;
    }

    /**
     * With isOnline false, the result holds only the radio-button task.
     */
    public static List<PrepareTask> createPrepareTasks(SFormValue originFormValue, List<FormAction> actions, SubmitInfoRecord submitInfo, boolean isOnline) {
        List<PrepareTask> prepareTasks = new ArrayList<>();

        Config config = NorranexApplication.getConfig();
        Integer appDbId = submitInfo.getAppDbId();
        int userId = submitInfo.getUserId();

        prepareTasks.add(new PrepareRadioButtonTask(originFormValue));

        // Upload needs a remote data source or any non-data-source action (see needToUploadFiles)
        // and an online caller.
        if (needToUploadFiles(config, actions) && isOnline) {
            prepareTasks.add(new PrepareUploadFilesTask(originFormValue, appDbId, userId));
        }

        // Any PDF document value in the form triggers the PDF preparation task.
        if (needUpdatePdfDocument(originFormValue) && isOnline) {
            prepareTasks.add(new PreparePdfDocumentTask(originFormValue));
        }
        return prepareTasks;
    }

    /**
     * The type checks run in order. An action whose type is "email" or "submit" gets that task
     * even if isDataSourceAction is also true, and any other data-source action is caught before
     * the later type checks.
     */
    private static FormSubmitTask createTask(Config config, UniversalForm formControl, FormAction formAction, SFormValue sFormValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo, String requestId) {
        FormSubmitTask task = null;
        if ("submitLogin".equals(formAction.getActionType())) {
            task = new SendToLoginTask(formAction, sFormValue, formControl, submitInfo);
        } else if ("submitSignUp".equals(formAction.getActionType())) {
            task = new SendToSignupTask(formAction, sFormValue, formControl, submitInfo);
        } else if (formAction.getActionType().equals("email")) {
            task = new SendToEmailTask(formControl, formAction, sFormValue, userChosenReportType, submitInfo, requestId);
        } else if (formAction.getActionType().equals("submit")) {
            task = new SubmitFormTask(formControl, formAction, sFormValue, userChosenReportType, submitInfo, requestId);
        } else if (formAction.isDataSourceAction()) {
            // Command mode chooses the custom command task; otherwise the action is sent to the
            // data source directly.
            task = formAction.isUseCommandMode() ?
                                new CustomDataSourceCommandTask(config, formAction, sFormValue) :  
                                new SendToDatasourceTask(config, formAction, sFormValue);
        } else if (formAction.getActionType().equals("serverRequest")) {
            task = new SendToServerTask(formAction, sFormValue, formControl);
        } else if (formAction.getActionType().equals("submitPayment")) {
            task = new SendToPaymentTask(config, formAction, sFormValue);
        } else if (formAction.getActionType().equals("submitAddCard")) {
            task = new AddStripeCardTask(config, formAction, sFormValue);
        } else if (formAction.getActionType().equals("submitEditCard")) {
            task = new EditCardInStripeTask(config, formAction, sFormValue);
        } else if ("submitPdfForm".equals(formAction.getActionType())) {
            task = new SubmitPdfFormTask(formAction, sFormValue);
        }

        // An action type that matches no branch fails the whole submission build with the type in
        // the message.
        if (task == null) {
            throw new RuntimeException("Unsupported action type: " + formAction.getActionType());
        }

        return task;
    }

    // Files are uploaded unless every action targets a data source that is missing or not remote.
    private static boolean needToUploadFiles(Config config, List<FormAction> formActions) {
        // Worked example: an empty list returns false, [local data source] returns false, and
        // [local data source, email] returns true once it reaches email.
        for (FormAction action : formActions) {
            if (action.isDataSourceAction()) {
                DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
                if (dataSource == null || !dataSource.isRemote()) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    // Orders login/sign-up actions first; otherwise "submitByDatasource" actions come first.
    private static class ActionComparator implements Comparator<FormAction> {

        @Override
        public int compare(FormAction actionLeft, FormAction actionRight) {
            // Both submitLogin and submitSignUp count as login actions for ordering.
            boolean leftIsLoginAction = ("submitLogin".equals(actionLeft.getActionType())
                    || "submitSignUp".equals(actionLeft.getActionType()));
            boolean rightIsLoginAction = ("submitLogin".equals(actionRight.getActionType())
                    || "submitSignUp".equals(actionRight.getActionType()));

            boolean atLeastOneIsLoginAction = leftIsLoginAction || rightIsLoginAction;

            boolean leftIsByDatasourceAction = ("submitByDatasource".equals(actionLeft.getActionType()));
            boolean rightIsByDatasourceAction = ("submitByDatasource".equals(actionRight.getActionType()));

            if (atLeastOneIsLoginAction) {
                // Boolean.compare(right, left) puts the login action first. For left=email and
                // right=submitLogin it returns 1, so right sorts before left. Two login actions
                // compare as 0.
                return Boolean.compare(rightIsLoginAction, leftIsLoginAction);
            } else {
                // When neither action is a login action, a submitByDatasource action sorts first.
                // Two actions of the same kind compare as 0 and keep their input order.
                return Boolean.compare(rightIsByDatasourceAction, leftIsByDatasourceAction);
            }
        }
    }

    private static boolean needUpdatePdfDocument(SFormValue sFormValue) {
        // Returns true at the first PDF document value; a form with no values returns false.
        for (SValue s : sFormValue.getValues()) {
            if (s instanceof SPdfDocumentValue) {
                return true;
            }
        }
        return false;
    }

}
