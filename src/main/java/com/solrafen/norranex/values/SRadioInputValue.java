/*
 * A two-state value tied to a radio group through groupId. Whether it counts as empty is derived
 * from its text value, not from a stored flag.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.payments.util.TextUtils;

public class SRadioInputValue extends STwoStateValue {
    private static final long serialVersionUID = -6958144444261613710L;
    private String groupId;

    public SRadioInputValue() {
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SRadioInputValue target) {
        // groupId is copied before the parent's state. The order does not matter, because the
        // parent cannot write this private field.
        target.groupId = this.groupId;
        super.copyTo(target);
    }


    public static SRadioInputValue createEmpty() {
        SRadioInputValue value = new SRadioInputValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SRadioInputValue clone(String newControlId) {
        SRadioInputValue clone = new SRadioInputValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    @Override
    public boolean isEmpty() {
        // Overrides the stored flag, so the setEmpty(true) call in createEmpty does not decide
        // this result; only the text does.
        return TextUtils.isEmpty(getTextValue());
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
