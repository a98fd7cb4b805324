/*
 * Receiving side of ContainerDataObservable: the form's new value, plus enabled or visible changes
 * keyed by control id.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.values.SValue;

/**
 * A container inside a form that follows the form's value, enabled and visible changes for the
 * controls it shows.
 */
public interface ContainerDataObserver {
    void notifyValueChanged(SValue value);

    void notifyEnableChanged(String controlId, boolean isEnabled);

    void notifyVisibleChanged(String controlId, boolean visible);
}
