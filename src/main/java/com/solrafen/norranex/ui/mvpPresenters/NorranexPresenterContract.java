/*
 * Typed by the SValue subtype the control holds, so each presenter reads and writes its own kind
 * of value. Callers can find it by control id, switch its view on or off, and route view events to
 * a listener.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.values.SValue;

/**
 * The presenter of a control view: it owns the control's value and takes the view's SView calls.
 */
public interface NorranexPresenterContract<V extends SValue> {
    V getValue();

    void setValue(V value);

    String getControlId();

    void setViewEnabled(boolean isEnabled);

    void setSViewListener(SViewListener listener);
}
