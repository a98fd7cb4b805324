/*
 * Pairs a runnable button action with the title used to list it.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

/**
 * A button action that is offered by name when a button has several.
 */
public interface TitledExecutor extends Executor {
    String getTitle();
}
