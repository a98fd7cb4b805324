/*
 * The base for submission steps. Each subclass implements run and reads the form value fixed at
 * construction. getRequestor returns the shared requestor, and because the method is protected and
 * not final, subclasses can override it to use another.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.values.SFormValue;

/**
 * One step of a submission, run on the submitting thread over the form value.
 */
public abstract class SubmitTask implements Runnable {
    private final SFormValue formValue;

    public SubmitTask(final SFormValue formValue) {
        this.formValue = formValue;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    protected NewNorranexRequestor getRequestor() {
        return NewNorranexRequestor.getSharedInstance();
    }
}
