/*
 * Takes no arguments and returns nothing, so a session's inputs live in the implementer.
 */
package com.solrafen.norranex.formulas;

/**
 * Runs one recalculation session.
 */
public interface SessionExecutor {
    void execute();
}
