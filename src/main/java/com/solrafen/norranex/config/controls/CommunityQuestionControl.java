/*
 * A NorranexButton subclass with no state of its own; the String constructor only adds assigning
 * the control id.
 */
package com.solrafen.norranex.config.controls;

public class CommunityQuestionControl extends NorranexButton {

    /**
     * controlId becomes the control id.
     */
    public CommunityQuestionControl(String controlId) {
        super();
        setControlId(controlId);
    }

    public CommunityQuestionControl() {
        super();
    }

}
