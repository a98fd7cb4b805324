/*
 * Base for tasks that adjust form values before submission; the only result it keeps is an error
 * result, which stays null until something sets one.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

public abstract class PrepareTask extends SubmitTask {
    private ActionResult actionResult;

    public PrepareTask(final SFormValue formValue) {
        super(formValue);
    }

    public ActionResult getErrorActionResult() {
        return actionResult;
    }

    public void setErrorActionResult(final ActionResult actionResult) {
        this.actionResult = actionResult;
    }
}
