/*
 * Holds settings for a login form. These are the login mode, which starts as General and is meant
 * to be one of the three MODE constants, whether this is the default form, the user login info, an
 * operation name and a consumer id. EMAIL and PASSWORD are fixed string keys exposed to other
 * code.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.UserLoginInfo;

public class LoginControl extends UniversalFormControl {
    public static final String MODE_GENERAL = "General";
    public static final String MODE_CUSTOM = "Custom";
    public static final String MODE_OAUTH = "OAuth";

    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    /**
     * Stores any string given; nothing here checks it against the MODE constants.
     */
    private String loginMode = MODE_GENERAL;

    protected boolean isDefaultForm;
    protected UserLoginInfo loginInfo;
    private String operationName;
    private String consumerId;

    public LoginControl() {
    }

    public LoginControl(NorranexButton source) {
        super(source);
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public boolean isDefaultForm() {
        return isDefaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        isDefaultForm = defaultForm;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }
}
