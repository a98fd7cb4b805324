/*
 * Abstracts where calculation tasks run and on which thread their results reach the
 * CalculationFinishListener; FormulasHandler uses isShutdown, notifyResult and execute for each
 * task.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

public interface FormulasScheduler {
    void execute(BaseCalculationTask task);

    void cancel();

    boolean isShutdown();

    void notifyResult(CalculationFinishListener callback, final Calculation calculation, final SValue result, final String sessionId, final Integer vertexIndex);
}
