/*
 * Base for form inputs that can be tied to a login or sign-up field. The JSON constructor reads
 * which of the two keys is present and records that field name and its kind.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class LoginSignUpInput extends FormInput {
    private String loginField;
    private boolean isLoginField = false;
    private boolean isSugnupField = false;

    /**
     * Leaves loginField null and both flags false.
     */
    protected LoginSignUpInput() {

    }

    protected LoginSignUpInput(NorranexButton button, JsonObject jsonObject) {
        super(button);
        parseFromJson(jsonObject);
    }

    private void parseFromJson(JsonObject jsonObject) {
        JsonElement jsonLoginField = null;

        // Both flags are reset first so at most one ends up true; loginField wins when the JSON
        // has both keys.
        isLoginField = false;
        isSugnupField = false;

        if (jsonObject.has("loginField")) {
            jsonLoginField = jsonObject.get("loginField");
            isLoginField = true;
        } else if (jsonObject.has("signUpField")) {
            jsonLoginField = jsonObject.get("signUpField");
            isSugnupField = true;
        }

        // With neither key, loginField keeps its current value, which is null on a new instance.
        if (jsonLoginField != null) {
            setLoginField(jsonLoginField.getAsString());
        }
    }

    public String getLoginField() {
        return loginField;
    }

    public void setLoginField(String loginField) {
        this.loginField = loginField;
    }

    public boolean isSignupField() {
        return isSugnupField;
    }
}
