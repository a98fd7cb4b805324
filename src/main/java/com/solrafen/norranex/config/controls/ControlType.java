/*
 * Plain constants for a control's display mode, with no fields or methods attached.
 */
package com.solrafen.norranex.config.controls;

/**
 * How a control is shown: as a button with an image or with text, in a frame on the page, on a
 * screen of its own, or not at all.
 */
public enum ControlType {
    BUTTON_IMAGE,
    BUTTON_TEXT,
    FRAME,
    FULL_SCREEN,
    INVISIBLE
}
