/*
 * A button-based control that carries an explanation title and message and a flag that turns off
 * adding discussions. Both constructors give the same starting values: empty strings and false.
 * Plain getters and setters with no validation expose them.
 */
package com.solrafen.norranex.config.controls;

public class CommunityControl extends NorranexButton {

    private String explainCommunityMessage;

    private String explainCommunityTitle;

    /**
     * Its getter is named getDisableAddDiscussions rather than using an "is" prefix.
     */
    private boolean disableAddDiscussions;

    /**
     * The no-argument form leaves the control id unset; the controlId form sets it.
     */
    public CommunityControl() {
        explainCommunityMessage = "";
        explainCommunityTitle = "";
        disableAddDiscussions = false;
    }

    /**
     * controlId becomes the control id.
     */
    public CommunityControl(String controlId) {
        super();
        setControlId(controlId);
        explainCommunityMessage = "";
        explainCommunityTitle = "";
        disableAddDiscussions = false;
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    public void setDisableAddDiscussions(boolean disableAddDiscussions) {
        this.disableAddDiscussions = disableAddDiscussions;
    }

    public boolean getDisableAddDiscussions() {
        return disableAddDiscussions;
    }
}
