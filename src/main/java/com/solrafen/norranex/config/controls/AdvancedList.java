package com.solrafen.norranex.config.controls;

/**
 * An advanced control shown as a list of rows.
 */
public interface AdvancedList extends AdvancedControl {
}
