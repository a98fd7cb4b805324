/*
 * Runs a login or sign-up form submission and turns the outcome into an action result. run calls
 * sendAction, which first asks the subclass to build credentials from the form (makeParams), then
 * has the subclass contact the server (sendToServer), and finally maps the returned user into a
 * LoginSignupActionResult. The params field is the state shared between these steps, so makeParams
 * must finish before sendToServer reads it. A NetworkException and any other exception are caught
 * and turned into error results, so run does not throw for them.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.logger.Analytics;
import com.solrafen.norranex.logger.LoginEvent;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.responses.NorranexUser;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.LoginSignupActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import timber.log.Timber;

/**
 * Subclasses supply makeParams and sendToServer; the form controls and the submit record given to
 * the constructor are kept for them and handed out through getFormControl and getSubmitInfo.
 */
abstract class SendToLoginSignupTask extends FormSubmitTask {

    /**
     * Written once per sendAction call, then read by parseLoginResponse and by subclasses through
     * getParams.
     */
    private LoginParams params;
    private UniversalForm formControl;
    private SubmitInfoRecord submitInfo;

    public SendToLoginSignupTask(FormAction action,
                                 SFormValue form,
                                 UniversalForm formControl,
                                 SubmitInfoRecord submitInfo) {
        super(action, form);
        this.formControl = formControl;
        this.submitInfo = submitInfo;
    }

    @Override
    public void run() {
        ActionResult result = sendAction(getAction(), getFormValue());
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }

    private ActionResult sendAction(FormAction action, SFormValue form) {
        ActionResult result;
        try {
            // params must be assigned before sendToServer, since subclasses read it back through
            // getParams().
            params = makeParams(form);
            NorranexUser userData = sendToServer(action);
            result = parseLoginResponse(userData);
        } catch (NetworkException e) {
            Timber.e(e);
            // NetworkException is caught before the general case, so network failures get their
            // own result type instead of the generic internal error below.
            result = NetworkErrorActionResult.from(e);
        } catch (Exception e) {
            Timber.e(e, "sendToLoginSignup Exception");
            // Any other exception, including one thrown by makeParams or by the subclass's server
            // call, yields a failed result with fixed text and the exception attached.
            LoginSignupActionResult errorResult = new LoginSignupActionResult();
            errorResult.setSuccess(false);
            errorResult.setResult("Internal error");
            errorResult.setException(e);
            result = errorResult;
        }
        return result;
    }

    /**
     * Null until sendAction has run makeParams; subclasses may only call this from sendToServer or
     * later.
     */
    public LoginParams getParams() {
        return params;
    }

    /**
     * Email and password are copied onto the result whether or not the login worked; a null user
     * means failure with no result text.
     */
    private LoginSignupActionResult parseLoginResponse(NorranexUser userData) {
        LoginSignupActionResult result = new LoginSignupActionResult();
        result.setEmail(params.getEmail());
        result.setPassword(params.getPassword());
        if (userData == null) {
            result.setSuccess(false);
            return result;
        }
        UserLoginInfo info = UserLoginInfo.from(userData);
        // Only an activated account is stored as the application's current user; an unactivated
        // one still ends as a successful result.
        if (info.isActivated()) {
            NorranexApplication.getInstance().setUserInfo(info);
        }
        // An ID of -1 skips the login analytics event, but the result below is still marked
        // successful.
        if (info.getID() != -1) {
            Analytics.logEvent(new LoginEvent());
        }
        result.setLoginInfo(info);
        result.setResult(params.getSuccessMessage());
        result.setSuccess(true);
        return result;
    }

    /**
     * Looks up the form's value by the control's id; returns null when the form holds no value for
     * that control, otherwise the value's text.
     */
    protected String getTextValue(Control control, SFormValue form) {
        SValue value = form.getValueByControlId(control.getControlId());
        return (value == null) ? null : value.getTextValue();
    }

    UniversalForm getFormControl() {
        return formControl;
    }

    SubmitInfoRecord getSubmitInfo() {
        return submitInfo;
    }

    @Override
    public boolean canRunOffline() {
        return true;
    }

    /**
     * Called first in sendAction; the object it returns is what getParams hands out afterwards.
     */
    public abstract LoginParams makeParams(SFormValue form);

    /**
     * Called after makeParams; a null return is treated as a failed login, and a thrown exception
     * becomes an error result.
     */
    public abstract NorranexUser sendToServer(FormAction action) throws Exception;

    /**
     * Credentials read from the form plus the text put on a successful result; every field stays
     * null until set.
     */
    protected static class LoginParams {
        private String email;
        private String password;
        private String successMessage;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSuccessMessage() {
            return successMessage;
        }

        public void setSuccessMessage(String successMessage) {
            this.successMessage = successMessage;
        }
    }
}
