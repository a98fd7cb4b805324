/*
 * Turns a login response into a UserLoginInfo and reports the outcome to the listener given at
 * construction. A null user is reported as an error; anything else becomes a success. A success
 * also logs a login analytics event unless the user ID is -1.
 */
package com.solrafen.norranex.ui;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.logger.Analytics;
import com.solrafen.norranex.logger.LoginEvent;
import com.solrafen.norranex.network.responses.NorranexUser;

public class BasicLoginResponseHandler {

    public interface LoginResponseListener {
        void onLogin(UserLoginInfo info);

        void onError();
    }

    private final LoginResponseListener loginListener;

    public BasicLoginResponseHandler(LoginResponseListener listener) {
        loginListener = listener;
    }

    public void parseResponse(NorranexUser norranexUser) {
        if (norranexUser == null) {
            // onErrorResult ignores the status code, message and exception, so the listener only
            // learns that an error happened.
            onErrorResult(0, "", new Exception("User is null"));
            return;
        }

        UserLoginInfo info = UserLoginInfo.from(norranexUser);
        onSuccessResult(info);
    }

    public void onSuccessResult(UserLoginInfo userLoginInfo) {
        notifyLoginHandled(userLoginInfo);
    }

    void onErrorResult(int statusCode, String msg, Exception e) {
        notifyErrorHandled();
    }

    void notifyLoginHandled(UserLoginInfo userLoginInfo) {
        // An ID of -1 skips the analytics event, but the listener still receives onLogin with that
        // info.
        if (userLoginInfo.getID() != -1) {
            Analytics.logEvent(new LoginEvent());
        }
        loginListener.onLogin(userLoginInfo);
    }

    void notifyErrorHandled() {
        loginListener.onError();
    }

}
