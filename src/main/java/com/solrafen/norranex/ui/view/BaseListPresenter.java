/*
 * Base for presenters of list-picked inputs; it copies the input's own id and its list form's id
 * from the control once, at construction, for subclasses to use.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.values.SValue;

/**
 * Presenter of an input whose value is picked from a list form: it knows the input's id and the
 * id of the list form that is opened for it.
 */
public abstract class BaseListPresenter<VALUE extends SValue> {

    protected final String controlId;
    protected final String listControlId;

    /**
     * Both ids are read here only once; the presenter keeps those strings even if the control
     * later reports others.
     */
    public BaseListPresenter(AbstractListInput control) {
        this.controlId = control.getControlId();
        this.listControlId = control.getListControlId();
    }
}
