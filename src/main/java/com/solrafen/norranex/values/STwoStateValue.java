/*
 * Adds a checked flag to SValue for two-state controls. Its copyTo extends the SValue copy with
 * that flag so subclasses can chain it from their own copyTo.
 */
package com.solrafen.norranex.values;

abstract public class STwoStateValue extends SValue {

    private static final long serialVersionUID = 7846185580395054425L;

    private boolean hasChecked;

    public STwoStateValue() { }

    public STwoStateValue(String aControlID) {
        super(aControlID);
    }

    protected void copyTo(STwoStateValue newInstance) {
        super.copyTo(newInstance);
        newInstance.hasChecked = this.hasChecked;
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public void setChecked(boolean isChecked) {
        this.hasChecked = isChecked;
    }

}
