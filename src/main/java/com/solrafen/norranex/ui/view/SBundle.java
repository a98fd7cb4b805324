/*
 * Carries one activity-result request from start to finish. The requesting control's id is fixed
 * at construction, extras go into a mutable Bundle, and the request code, result code and returned
 * Intent are set later. The actions create it with the parent control id, get a request code for
 * it from ActivityResultBus and write their extras into getBundle().
 */
package com.solrafen.norranex.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * A request for another activity's result made by a control: the control's id, the extras it
 * needs back, the request code (action id) and, once finished, the result code and data.
 */
public class SBundle {
    private final String controlId;
    /**
     * Starts as an empty Bundle, so getBundle returns null only after setBundle(null).
     */
    private Bundle bundle = new Bundle();
    /**
     * The request code; null until setActionId is called.
     */
    private Integer actionId;
    private Integer resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Integer getActionId() {
        return actionId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    /**
     * Null until the result has come back.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // For logs; the Bundle and Intent are printed through their own toString.
        return "SBundle{controlId='" + controlId + "', actionId=" + actionId + ", resultCode=" + resultCode
                + ", bundle=" + bundle + ", data=" + data + '}';
    }
}
