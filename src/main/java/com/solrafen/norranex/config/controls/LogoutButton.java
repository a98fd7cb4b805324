/*
 * Configures a logout button: its mode (default "General"), an operation name, a consumer id that
 * starts at -1, and whether the user must confirm first.
 */
package com.solrafen.norranex.config.controls;

public class LogoutButton extends NorranexButton {
    private String mode = "General";
    private String operationName = "";
    private int consumerId = -1;
    private boolean needConfirmation;

    public LogoutButton() {
    }

    public LogoutButton(NorranexButton button) {
        super(button);
    }

    /**
     * Sets only the control id; every other field keeps its default.
     */
    public LogoutButton(String controlId) {
        setControlId(controlId);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }

    public boolean isNeedConfirmation() {
        return needConfirmation;
    }

    public void setNeedConfirmation(boolean needConfirmation) {
        this.needConfirmation = needConfirmation;
    }
}
