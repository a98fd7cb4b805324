/*
 * Turns a JSON error body into an exception and turns those exceptions into text for the user.
 * fromResponse reads the body into the private holder classes below. A data source error whose
 * inner code is -2 becomes an AuthenticationTokenExpiredException; any other error becomes a plain
 * NorranexApiException carrying the outer code. getLocalizedMessageError and the two predicates
 * then branch on the code kept in the exception.
 */
package com.solrafen.norranex.network.exceptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.utils.Utils;

public class NorranexApiExceptionHelper {
    public static NorranexApiException fromResponse(String response, int httpCode) {
        // A new Gson is built on each call, with a custom adapter registered for primitive boolean
        // fields.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Boolean.TYPE, new BooleanAdapter())
                .create();
        ApiErrorContainer errorContainer = gson.fromJson(response, ApiErrorContainer.class);
        // The body must hold an "error" object; otherwise errorContainer or error is null and the
        // field reads below throw NullPointerException.
        ApiError error = errorContainer.error;
        int code = error.code;
        String message = error.message;

        NorranexApiException exceptionWrapper = null;
        InternalErrorInfo internalErrorInfo = error.internalErrorInfo;
        // Need to dig deeper for data source exceptions
        if (code == NorranexApiErrorCode.DATA_SOURCE_ERROR.apiCode && internalErrorInfo != null && internalErrorInfo
                .code == -2) {
            // This exception stores the inner code -2 rather than 37, so its
            // getNorranexApiErrorCode returns UNKNOWN_ERROR.
            exceptionWrapper = new AuthenticationTokenExpiredException(message, httpCode, internalErrorInfo.code);

        }

        if (exceptionWrapper == null) {
            // For example, an outer code of 22 gives an exception whose getNorranexApiErrorCode is
            // APP_IS_DISABLED.
            exceptionWrapper = new NorranexApiException(message, httpCode, code);
        }
        return exceptionWrapper;
    }

    public static String getLocalizedMessageError(NorranexApiException e) {
        String localizedError = e.getMessage();
        // Evaluated on every call, so user info must be set even for codes that never use it; the
        // "anonymous" user type counts as not logged in.
        boolean userIsLoggedIn = !NorranexApplication.getInstance().getUserInfo().getUserType().equals("anonymous");
        // Each listed code looks up a string key built from its number; any other code keeps the
        // server's message unchanged.
        switch (e.getNorranexApiErrorCode()) {
            case PDF_PASSWORD_PROTECTED:
                localizedError = Utils.getLocalString("CommandExceptionCode31", e.getMessage());
                break;
            case USER_ID_DISABLED:
                localizedError = Utils.getLocalString("CommandExceptionCode21", e.getMessage());
                break;
            case APP_IS_DISABLED:
                localizedError = Utils.getLocalString("CommandExceptionCode22", e.getMessage());
                break;
            case FORM_IS_NOT_FOUND:
                localizedError = Utils.getLocalString("CommandExceptionCode36", e.getMessage());
                break;
            case TRIAL_IS_EXPIRED:
                localizedError = Utils.getLocalString("CommandExceptionCode40", e.getMessage());
                if (!userIsLoggedIn) {
                    // Anonymous users get a fixed resource string instead of the code-40 text.
                    localizedError = NorranexApplication.getContext().getString(R.string.anonimousSubscriptionError);
                }
                break;
            default:
                break;
        }
        return localizedError;
    }

    public static boolean isUserDisabledException(Throwable throwable) {
        // False for any other Throwable, and for null, because instanceof fails on null.
        return throwable instanceof NorranexApiException && NorranexApiErrorCode.USER_ID_DISABLED.equals(((NorranexApiException) throwable).getNorranexApiErrorCode());
    }

    public static boolean isAppDisabledException(Throwable throwable) {
        return throwable instanceof NorranexApiException && NorranexApiErrorCode.APP_IS_DISABLED.equals(((NorranexApiException) throwable).getNorranexApiErrorCode());
    }

    /**
     * Field names must match the JSON keys, since Gson maps them by name with no annotations.
     */
    private static class ApiErrorContainer {
        ApiError error;
    }

    private static class ApiError {
        int code;
        String message;
        InternalErrorInfo internalErrorInfo;
    }

    private static class InternalErrorInfo {
        int code;
    }
}
