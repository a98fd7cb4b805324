/*
 * Gson fills the private Result from "result"; getData unwraps it to the user so callers never see
 * the wrapper.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of "login", "customLogin", "addUser" and "updateUser": {"result": {"user": {...}}}.
 */
public class UserLoginResponse {
    @SerializedName("result")
    private Result result;

    /**
     * Null when the reply holds no user.
     */
    public NorranexUser getData() {
        return result != null ? result.user : null;
    }

    /**
     * Private: only getData reads it.
     */
    private static class Result {
        @SerializedName("user")
        NorranexUser user;
    }
}
