/*
 * Holds a login button's mode, operation name and consumer id; mode and operation name are
 * non-null strings after either constructor, since their initializers run after super(button).
 */
package com.solrafen.norranex.config.controls;

/**
 * Login button. The mode is "General" unless the config names another, for example "OAuth"
 * with the consumer id of the OAuth provider; without a consumer id it stays null.
 */
public class LoginButton extends NorranexButton {
    private String mode = "General";
    private String operationName = "";
    /**
     * Boxed so it can be absent; unboxing it to int while it is null throws NullPointerException,
     * so check it before use.
     */
    private Integer consumerId;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private LoginButton() {
    }

    public LoginButton(NorranexButton button) {
        super(button);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Integer getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Integer consumerId) {
        this.consumerId = consumerId;
    }
}
