/*
 * Declares the callback through which a view receives the SBundle of a finished request.
 */
package com.solrafen.norranex.ui.view;

/**
 * A view that started another activity and takes its result; returns true when the result was its
 * own.
 */
public interface WaitActivityResult {
    boolean onActivityResult(SBundle bundle);
}
