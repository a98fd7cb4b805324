package com.solrafen.norranex.config.controls;

/**
 * A control that holds pages of other controls on the same screen.
 */
public interface ContainerControl extends Control {
}
