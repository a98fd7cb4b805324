/*
 * Single-method action, implemented by the listeners here and by lambdas.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

/**
 * What a control's button does when tapped.
 */
public interface Executor {
    void execute();
}
