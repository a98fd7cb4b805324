/*
 * Declares the callback that SClickable views pass their taps to.
 */
package com.solrafen.norranex.ui.view;

/**
 * Told when a control's button was tapped; returns whether the tap was handled.
 */
public interface SButtonListener {
    boolean onSButtonClick(SView clickedView);
}
