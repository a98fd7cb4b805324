package com.solrafen.norranex.config.controls;

public class CommunityQuestionControl extends NorranexButton {

    /**
     * cardId becomes the control id.
     */
    public CommunityQuestionControl(String cardId) {
        super();
        setControlId(cardId);
    }

    public CommunityQuestionControl() {
        super();
    }

}
