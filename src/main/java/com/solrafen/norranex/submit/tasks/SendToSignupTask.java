/*
 * Registers a new user from a sign-up form. makeParams walks every page of the form config and
 * reads the text of each LoginSignUpInput whose login field matches a known key into a
 * SignUpParams object. sendToServer reads those params back through getParams, adds app, device
 * and location values from the submit record and the application, and runs a UserAddCommand
 * synchronously, returning the user data from the response. getParams casts the parent's stored
 * params to SignUpParams, so the stored params must be the object that makeParams returns.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.UserAddCommand;
import com.solrafen.norranex.network.responses.NorranexUser;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

import timber.log.Timber;

public class SendToSignupTask extends SendToLoginSignupTask {

    public SendToSignupTask(FormAction action, SFormValue formValue, UniversalForm formConfig, SubmitInfoRecord submitInfo) {
        super(action, formValue, formConfig, submitInfo);
    }

    /**
     * Builds the user-add request from the parsed params and sends it. executeSync blocks until
     * the server answers, and any exception it throws passes out of this method, as the signature
     * allows. A field that had no matching control on the form is still null in the params and
     * goes to the builder as null.
     */
    @Override
    public NorranexUser sendToServer(FormAction action) throws Exception {
        SignUpParams params = getParams();
        Timber.d("Send to sign up: " + params.toString());
        // The processor URL, app id and app state come from the stored submit record. The device
        // id and location are read when the request is sent, from Utils and the application
        // singleton.
        UserAddCommand command = new UserAddCommand.Builder(getSubmitInfo().getProcessorUrl())
                .setAppId(getSubmitInfo().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setEmail(params.getEmail())
                .setAppState(getSubmitInfo().getAppState())
                .setPassword(params.getPassword())
                .setUserName(params.getUserName())
                .setCompanyId(params.getCompanyId())
                .setCompany(params.getCompany())
                .setCompanySize(params.getCompanySize())
                .setPhoneNumber(params.getPhoneNumber())
                .setJobTitle(params.getJobTitle())
                .setMemberId(params.getMemberId())
                .setCustom(params.getCustom())
                .setLocation(NorranexApplication.getInstance().getLocation())
                .build();

        // Only the data payload of the response is returned to the caller.
        return NorranexApiClient.getInstance().executeSync(command).getData();
    }

    /**
     * When the form has no pages, this returns an empty SignUpParams, and the success message is
     * not set either. Otherwise every control on every page is checked, and only LoginSignUpInput
     * controls with a non-null login field are read. If two controls share a field name, the later
     * one in page and control order wins, because its setter overwrites the earlier value.
     */
    @Override
    public SendToLoginSignupTask.LoginParams makeParams(SFormValue formValue) {
        SignUpParams params = new SignUpParams();

        UniversalForm formConfig = getFormControl();
        if (formConfig.getPages() == null) {
            return params;
        }
        for (NorranexPage page : formConfig.getPages()) {
            // The control list is iterated without a null check, so each page must return a list
            // here.
            List<Control> controls = page.getControls();
            for (Control c : controls) {
                if (c instanceof LoginSignUpInput) {
                    LoginSignUpInput ctrl = (LoginSignUpInput) c;
                    if (ctrl.getLoginField() != null) {
                        // Field names match exactly and case-sensitively. An unknown name such as
                        // "Email" matches no case, and that control is ignored.
                        switch (ctrl.getLoginField()) {
                            case "email":
                                params.setEmail(getTextValue(c, formValue));
                                break;
                            case "confirmPassword":
                                params.setConfirmPassword(getTextValue(c, formValue));
                                break;
                            case "name":
                                params.setUserName(getTextValue(c, formValue));
                                break;
                            case "password":
                                params.setPassword(getTextValue(c, formValue));
                                break;
                            case "company":
                                params.setCompany(getTextValue(c, formValue));
                                break;
                            case "companySize":
                                params.setCompanySize(getTextValue(c, formValue));
                                break;
                            case "phoneNumber":
                                params.setPhoneNumber(getTextValue(c, formValue));
                                break;
                            case "jobTitle":
                                params.setJobTitle(getTextValue(c, formValue));
                                break;
                            case "memberId":
                                params.setMemberId(getTextValue(c, formValue));
                                break;
                            case "custom":
                                params.setCustom(getTextValue(c, formValue));
                                break;
                            case "companyId":
                                params.setCompanyId(getTextValue(c, formValue));
                                break;
                        }
                    }
                }
            }
        }

        // The message is looked up under the signupSuccessMessage key, with the English text as
        // the fallback passed to getLocalString.
        params.setSuccessMessage(Utils.getLocalString("signupSuccessMessage", "You have successfully registered"));
        return params;
    }

    /**
     * The narrower return type lets sendToServer call the sign-up getters. If the stored params
     * are any other LoginParams type, the cast throws ClassCastException.
     */
    @Override
    public SignUpParams getParams() {
        return (SignUpParams) super.getParams();
    }

    /**
     * Adds the sign-up fields to the email, password and success message inherited from
     * LoginParams. Every field starts as null and is set only when a control with the matching
     * login field exists.
     */
    private static class SignUpParams extends SendToLoginSignupTask.LoginParams {
        private String userName;
        private String company;
        private String companySize;
        private String phoneNumber;
        private String jobTitle;
        private String memberId;
        private String custom;
        private String companyId;
        private String confirmPassword;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getCompanySize() {
            return companySize;
        }

        public void setCompanySize(String companySize) {
            this.companySize = companySize;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getCustom() {
            return custom;
        }

        public void setCustom(String custom) {
            this.custom = custom;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }
    }
}
