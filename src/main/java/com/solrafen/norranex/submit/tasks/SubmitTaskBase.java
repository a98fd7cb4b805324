/*
 * Sends a whole form to the app server as one JSON submission and turns the answer into an action
 * result. run calls submitForm, which builds a SubmitFormCommand and executes it synchronously.
 * The command combines the submit record, the form value serialized through an SValueToJsonFactory
 * tied to the form config, and the subclass's needRunListOperation answer. Network and API
 * exceptions map to their own result types, and any other exception maps to a failed result
 * carrying its message. Success requires the response message to be exactly "Success".
 */
package com.solrafen.norranex.submit.tasks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.json.factories.SValueToJsonFactory;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.SubmitFormCommand;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.responses.SubmitFormResponse;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.submit.actionResult.ReportActionResult;
import com.solrafen.norranex.submit.actionResult.ServerApiErrorActionResult;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

import timber.log.Timber;

abstract class SubmitTaskBase extends FormSubmitTask {
    /**
     * The form config is used only to configure how the form value is serialized to JSON.
     */
    private UniversalForm formControl;
    private SubmitInfoRecord submitInfo;
    /**
     * The report type and the request id are passed unchanged into every command built by this
     * task.
     */
    private FormSubmitTaskRecord.UserChosenReportType userChosenReportType;
    private String formRequestId;

    public SubmitTaskBase(UniversalForm formConfig, FormAction action, SFormValue formValue,
                          FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo, String formRequestId) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
        this.submitInfo = submitInfo;
        this.formControl = formConfig;
        this.formRequestId = formRequestId;
    }

    @Override
    public void run() {
        // The success flag mirrors the built result, which always exists because submitForm
        // catches every exception.
        ActionResult actionResult = submitForm(getFormValue());
        setSuccessfullyFinished(actionResult.isSuccess());
        setActionResult(actionResult);
    }

    @Override
    public boolean canRunOffline() {
        return false;
    }

    private ActionResult submitForm(SFormValue formValue) {
        ActionResult actionResult;
        Timber.d("Send to email: " + formValue.toString());

        try {
            // The report result is created before the call so that reports and success can be
            // filled in once the response arrives. It is returned only when nothing throws,
            // because every catch replaces actionResult.
            ReportActionResult reportActionResult = new ReportActionResult();
            actionResult = reportActionResult;

            SubmitFormCommand command = createSubmitFormCommand(formValue);
            SubmitFormResponse submitFormResponse = NorranexApiClient.getInstance().executeSync(command);
            String message = submitFormResponse.getMessage();
            // Any other message, for example "Failed" or null, gives success false. The returned
            // reports are still attached, because they are added whatever the message was.
            boolean result = message != null && "Success".equals(message);
            List<SharedReport> reports = submitFormResponse.getData();
            if (reports != null) {
                for (SharedReport report : reports) {
                    // Each report gets the submitted form's control id as its formId, the same id
                    // that the command sends as formId.
                    report.formId = formValue.getControlId();
                }
                reportActionResult.addSharedReports(reports);
            }
            reportActionResult.setSuccess(result);
        } catch (NetworkException e) {
            Timber.e(e);
            actionResult = NetworkErrorActionResult.from(e);
        } catch (NorranexApiException e) {
            Timber.e(e);
            actionResult = new ServerApiErrorActionResult(e);
        } catch (Exception e) {
            Timber.e(e);
            actionResult = new ActionResult();
            actionResult.setSuccess(false);
            actionResult.setResult(e.getMessage());
        }

        return actionResult;
    }

    /**
     * A new Gson with the factory registered is built on each call, so the form config given at
     * construction decides how every value is written.
     */
    private String formValueToString(SFormValue formValue) throws Exception {
        SValueToJsonFactory factory = new SValueToJsonFactory(formControl);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory).create();

        return gson.toJson(formValue);
    }

    private SubmitFormCommand createSubmitFormCommand(SFormValue formValue) throws Exception {
        String data = formValueToString(formValue);

        String processorUrl = submitInfo.getProcessorUrl();
        Integer appDbId = submitInfo.getAppDbId();
        String appId = submitInfo.getAppId();
        int userId = submitInfo.getUserId();
        boolean isSubscriber = submitInfo.isSubscriber();
        long appVersion = submitInfo.getAppVersion();
        String formId = formValue.getControlId();
        String appState = submitInfo.getAppState();
        // branch 2 is the production branch
        boolean production = 2 == submitInfo.getBranch();
        // The device id is read when the command is built; it is not taken from the submit record.
        String deviceId = Utils.getDeviceId();

        return new SubmitFormCommand.Builder(processorUrl)
                .setAppDbId(appDbId)
                .setAppId(appId)
                .setFormId(formId)
                .setSubscriber(isSubscriber)
                .setUserReportType(userChosenReportType)
                .setUserId(userId)
                .setData(data)
                .setAppVersion(appVersion)
                .setAppState(appState)
                .setProduction(production)
                .setRequestId(formRequestId)
                .setDeviceId(deviceId)
                .setForceListOperation(needRunListOperation())
                .build();
    }

    /**
     * Subclasses decide whether the server should force the list operation, and the answer goes
     * into each command through setForceListOperation.
     */
    protected abstract boolean needRunListOperation();
}
