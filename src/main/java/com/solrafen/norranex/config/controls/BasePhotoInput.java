/*
 * Holds a photo input's settings and derives read-only status and per-action permissions from the
 * allowedActions bit mask.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class BasePhotoInput extends FormInput implements HasFieldId {

    // bit flags: 1 = take photo, 2 = choose from library
    private int allowedActions = 0;
    private boolean isAllowMemos;
    private int resolution;
    private FieldId fieldId = FieldId.EMPTY;

    public BasePhotoInput() {
    }

    public BasePhotoInput(NorranexButton ctrl) {
        super(ctrl);
    }


    /**
     * With no bits set, neither action is allowed and the input counts as read-only.
     */
    public boolean isReadOnly() {
        return allowedActions == 0;
    }

    public boolean isAllowMemos() {
        return isAllowMemos;
    }

    public void setAllowMemos(boolean isAllowMemos) {
        this.isAllowMemos = isAllowMemos;
    }

    public boolean isAllowTakePhoto() {
        return isActionAllowed(1);
    }

    public boolean isAllowChooseFromLibrary() {
        return isActionAllowed(2);
    }

    int getAllowedActions() {
        return allowedActions;
    }

    public void setAllowedActions(int allowedActions) {
        this.allowedActions = allowedActions;
    }

    /**
     * True only when every bit of action is set. For example, with allowedActions 2, take photo
     * gives 2 & 1 = 0 and is off, while choose from library gives 2 & 2 = 2 and is on. With 3,
     * both are on.
     */
    private boolean isActionAllowed(int action) {
        return (getAllowedActions() & action) == action;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
}
