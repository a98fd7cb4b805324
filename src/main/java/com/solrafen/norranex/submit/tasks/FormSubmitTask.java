/*
 * Base for tasks that carry out one form action: it holds the action and, after running, an action
 * result and a success flag that subclasses set through the protected setters. The result stays
 * null and the flag false until a subclass sets them, and each subclass declares whether it may
 * run offline.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

public abstract class FormSubmitTask extends SubmitTask {
    private ActionResult actionResult;
    private boolean isSuccessfullyFinished = false;
    private FormAction formAction;

    public FormSubmitTask(final FormAction formAction, final SFormValue formValue) {
        super(formValue);
        this.formAction = formAction;
    }

    public boolean isSuccessfullyFinished() {
        return this.isSuccessfullyFinished;
    }

    protected void setSuccessfullyFinished(final boolean successfullyFinished) {
        this.isSuccessfullyFinished = successfullyFinished;
    }

    public ActionResult getResult() {
        return this.actionResult;
    }

    protected void setActionResult(final ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public FormAction getAction() {
        return formAction;
    }

    public abstract boolean canRunOffline();
}
