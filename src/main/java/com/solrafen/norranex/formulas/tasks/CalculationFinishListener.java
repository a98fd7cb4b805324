/*
 * Takes the same four arguments as CalculationCallback, so a scheduler can pass a task's result on
 * unchanged after moving to its delivery thread.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

/**
 * Told that a calculation has finished, on the thread its scheduler delivers results on.
 */
public interface CalculationFinishListener {
    void onFinished(Calculation calculation, SValue result, String sessionId, Integer vertexIndex);
}
