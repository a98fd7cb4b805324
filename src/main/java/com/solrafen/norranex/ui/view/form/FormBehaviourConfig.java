/*
 * Serializable set of public flags that a form reads when it opens. By default it loads data and
 * computes default values and does nothing else.
 */
package com.solrafen.norranex.ui.view.form;

import java.io.Serializable;

/**
 * What a form does when it opens, decided from how it was reached: load saved data, compute default
 * values, refresh manual controls, keep its initial state, submit, or take a child form's result.
 */
public class FormBehaviourConfig implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public boolean needRefreshManualControls = false;
    public boolean needLoad = true;
    public boolean needCalcDefault = true;
    public boolean needSaveInitialState = false;
    public boolean needSubmitAfterLoad = false;
    public boolean needProcessResult = false;
    public FormResult formResult;

    /**
     * Sets the flag and stores the result in one call, so the result to process always comes with
     * the flag that asks for it.
     */
    public void needProcessResult(FormResult result) {
        needProcessResult = true;
        formResult = result;
    }
}
