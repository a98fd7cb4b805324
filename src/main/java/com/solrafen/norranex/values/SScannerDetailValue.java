/*
 * Holds scanned content, an optional coupon and two display flags. The content is stored as the
 * inherited text value, so getContent and setContent go through getTextValue and setTextValue
 * rather than a separate field.
 */
package com.solrafen.norranex.values;

public class SScannerDetailValue extends SValue {
    private static final long serialVersionUID = -147830917447954274L;

    protected final void copyTo(SScannerDetailValue target) {
        super.copyTo(target);
        target.notShowActions = this.notShowActions;
        target.coupon = this.coupon;
    }
    
    private boolean notShowActions;
    private String coupon;
    private boolean useFrontCamera = false;
    
    @Override
    public SScannerDetailValue clone(String newControlId) {
        SScannerDetailValue clone = new SScannerDetailValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    public String getContent() {
        return getTextValue();
    }
    
    public void setContent(String content) {
        // Whatever rules the parent's setTextValue applies also apply to the content.
        setTextValue(content);
    }

    public boolean isNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public String getCoupon() {
        return coupon;
    }
    
    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
