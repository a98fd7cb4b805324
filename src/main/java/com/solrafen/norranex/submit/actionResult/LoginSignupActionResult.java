/*
 * Extends the plain action result with the fields a login or sign-up task fills in through its
 * setters. Because failNextOnError always returns true, a failed login or sign-up stops the
 * actions queued after it. isRecoverableAfterError keeps the base answer, so the submission can
 * still be kept for a retry.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.config.UserLoginInfo;

/**
 * The result of a login or sign-up form: the entered credentials, the user the server returned,
 * or the exception that stopped it.
 */
public class LoginSignupActionResult extends ActionResult {
    private String email;
    private String password;
    private UserLoginInfo loginInfo;
    private Exception exception;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UserLoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(UserLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public boolean failNextOnError() {
        return true;
    }
}
