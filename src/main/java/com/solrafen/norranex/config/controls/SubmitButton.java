/*
 * Stores a submit button's mode, validation flag, message flag and custom command; isGeneralMode
 * is the only value it derives.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that submits its form. The mode is "General" unless the config names another.
 */
public class SubmitButton extends NorranexButton {
    private String submitMode = "General";
    private boolean ignoreValidation;
    private boolean showMessages;
    /**
     * Null until setCustomCommand is called.
     */
    private String customCommand;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private SubmitButton() {
    }

    public SubmitButton(NorranexButton button) {
        super(button);
    }

    /**
     * In "General" mode the button submits its form by the form's own actions; in any other mode
     * it sends the form to its data source with the custom command.
     */
    public boolean isGeneralMode() {
        // The literal comes first, so a null mode passed to setSubmitMode gives false rather than
        // a NullPointerException; the match is exact and case-sensitive, so "general" is not
        // General mode.
        return "General".equals(submitMode);
    }

    public void setSubmitMode(String submitMode) {
        this.submitMode = submitMode;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public String getCustomCommand() {
        return customCommand;
    }

    public void setCustomCommand(String customCommand) {
        this.customCommand = customCommand;
    }
}
