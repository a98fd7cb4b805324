/*
 * Declares the setter that attaches an SButtonListener to a tappable control.
 */
package com.solrafen.norranex.ui.view;

/**
 * A control view that reports its taps to an SButtonListener.
 */
public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
