/*
 * Stores a fixed post text and the id of a field that may provide the text, as two strings.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that posts a fixed text or the text of a field of the form.
 */
public class PostTwitterButton extends NorranexButton {
    /**
     * Empty strings, not null, after either constructor, because the initializers run after
     * super(button).
     */
    private String textFieldId = "";
    private String postText = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private PostTwitterButton() {
    }

    public PostTwitterButton(NorranexButton button) {
        super(button);
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getTextFieldId() {
        return textFieldId;
    }

    public String getPostText() {
        return postText;
    }
}
