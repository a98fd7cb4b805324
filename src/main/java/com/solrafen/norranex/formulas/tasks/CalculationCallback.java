/*
 * Each result comes with its session id and vertex index, so the receiver can match it to its
 * session and vertex.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

/**
 * Called by a task on its worker thread with the value it computed (null on failure).
 */
public interface CalculationCallback {
    void onResult(Calculation calculation, SValue result, String sessionId, Integer vertexIndex);
}
