/*
 * Declares the contract shared by control views: typed value access, the control id, visibility,
 * enabled state and a listener for value changes. SDateInputView is one implementation; it stores
 * clones of the values it is given.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.values.SValue;

/**
 * A view that shows one control of the config and holds its value.
 */
public interface SView<T extends SValue> {

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isViewEnabled();

    void setViewEnabled(boolean enabled);

    void setSViewListener(SViewListener listener);
}
