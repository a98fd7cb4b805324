/*
 * Runs each task synchronously on the caller's thread and delivers results straight to the
 * callback, so a whole session can finish inside the first execute call; there is nothing to
 * cancel.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

public class FormulasCurrentThreadScheduler implements FormulasScheduler {
    @Override
    public void execute(BaseCalculationTask runnable) {
        runnable.run();
    }

    @Override
    public void notifyResult(CalculationFinishListener callback, Calculation calculation, SValue result, String sessionId, Integer vertexIndex) {
        callback.onFinished(calculation, result, sessionId, vertexIndex);
    }

    @Override
    public void cancel() {

    }


    @Override
    public boolean isShutdown() {
        return false;
    }
}
