/*
 * Declares a two-state button contract whose state is set and read back through the ButtonState
 * enum.
 */
package com.solrafen.norranex.ui.view;

/**
 * A button with two states: the positive action (e.g. add) and the negative one (e.g. remove).
 */
public interface StatesSupporting {

    enum ButtonState {
        POSITIVE,
        NEGATIVE
    }

    void setButtonState(ButtonState buttonState);

    ButtonState getButtonState();
}
