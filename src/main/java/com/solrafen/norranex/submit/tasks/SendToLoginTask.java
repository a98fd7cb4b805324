/*
 * Logs a user in by reading email and password fields from the form and sending them to the submit
 * record's processor URL. makeParams walks the controls on every page, keeps the text of the login
 * inputs marked email or password, and adds a success message. sendToServer then builds one of two
 * requests, a custom login when the form is a LoginControl in Custom mode and otherwise the
 * standard user login. It runs the request synchronously and returns the response's user data.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.BaseApiRequest;
import com.solrafen.norranex.network.commands.CustomUserLoginCommand;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.network.responses.NorranexUser;
import com.solrafen.norranex.network.responses.UserLoginResponse;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

import timber.log.Timber;

public class SendToLoginTask extends SendToLoginSignupTask {

    public SendToLoginTask(FormAction action,
                           SFormValue form,
                           UniversalForm formControl,
                           SubmitInfoRecord submitInfo) {
        super(action, form, formControl, submitInfo);
    }

    @Override
    public NorranexUser sendToServer(FormAction action) throws Exception {
        // Set by the parent's sendAction, which calls makeParams before this method.
        LoginParams params = getParams();
        Timber.d("Send to login: " + params.toString());

        String url = getSubmitInfo().getProcessorUrl();
        String deviceId = Utils.getDeviceId();

        UniversalForm formControl = getFormControl();

        BaseApiRequest apiRequest;

        if (formControl instanceof LoginControl) {
            LoginControl loginControl = (LoginControl) formControl;
            // Custom mode sends the credentials as a login name together with the control's
            // consumer id and operation, and identifies the app by its database id rather than its
            // server id.
            if ("Custom".equals(loginControl.getLoginMode())) {
                String consumerId = loginControl.getConsumerId();
                String operation = loginControl.getOperationName();
                Integer appId = getSubmitInfo().getAppDbId();
                apiRequest = new CustomUserLoginCommand.Builder(url).setLogin(params.getEmail())
                        .setPassword(params.getPassword())
                        .setAppState(getSubmitInfo().getAppState())
                        .setAppDbId(appId.toString())
                        .setDeviceId(deviceId)
                        .setOperation(operation)
                        .setConsumerId(consumerId).build();
                // executeSync returns the response directly; the cast assumes the client yields a
                // UserLoginResponse for this command.
                UserLoginResponse loginResponse = (UserLoginResponse) NorranexApiClient.getInstance().executeSync(apiRequest);
                return loginResponse.getData();
            }
        }

        // Any other form type, or a LoginControl in a mode other than Custom, falls through to the
        // standard login keyed by the app's server id.
        String appServerId = getSubmitInfo().getAppId();

        apiRequest = new UserLoginCommand.Builder(url)
                .setAppId(appServerId)
                .setAppState(getSubmitInfo().getAppState())
                .setDeviceId(deviceId)
                .setEmail(params.getEmail())
                .setPassword(params.getPassword()).build();
        UserLoginResponse loginResponse = (UserLoginResponse) NorranexApiClient.getInstance().executeSync(apiRequest);
        return loginResponse.getData();
    }

    @Override
    public LoginParams makeParams(SFormValue form) {
        LoginParams params = new LoginParams();
        UniversalForm formControl = getFormControl();
        // With no pages the params come back empty, without even the success message.
        if (formControl.getPages() == null) {
            return params;
        }
        for (NorranexPage page : formControl.getPages()) {
            List<Control> controls = page.getControls();
            // Non-login inputs are skipped; if several inputs name the same login field, the last
            // one in page and control order wins.
            for (Control control : controls) {
                if (!(control instanceof LoginSignUpInput)) {
                    continue;
                }
                LoginSignUpInput loginInput = (LoginSignUpInput) control;
                // Login fields other than email and password are ignored; a control with no form
                // value leaves its field null.
                if ("email".equals(loginInput.getLoginField())) {
                    params.setEmail(getTextValue(control, form));
                } else if ("password".equals(loginInput.getLoginField())) {
                    params.setPassword(getTextValue(control, form));
                }
            }
        }
        // The second argument is passed as the default text for the loginSuccessMessage key.
        params.setSuccessMessage(Utils.getLocalString("loginSuccessMessage", "Your login is successful."));
        return params;
    }
}
