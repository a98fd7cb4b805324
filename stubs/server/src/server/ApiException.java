package server;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the app's server: a command's failure, sent as a non-200 reply with the
 * body {"error":{"code":N,"message":"..."}} that the app's NorranexApiExceptionHelper reads. The
 * codes are the app's NorranexApiErrorCode values (0 unknown error, 3 incorrect credentials, ...).
 */
class ApiException extends Exception {

    private final int code;

    ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    String toJson() {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", getMessage());
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString();
    }
}
