/*
 * Connects executors to a FormulasScheduler by routing each task's completion through
 * notifyResult, so the scheduler decides which thread the listener hears on.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

import timber.log.Timber;

public class FormulasHandler {
    private final FormulasScheduler formulasScheduler;

    public FormulasHandler(FormulasScheduler formulasScheduler) {
        this.formulasScheduler = formulasScheduler;
    }

    public void execute(BaseCalculationTask runnable, CalculationFinishListener callback) {
        // A null task or a shut-down scheduler drops the task, and its callback never fires.
        if (runnable == null) {
            return;
        }
        if (formulasScheduler.isShutdown()) {
            Timber.e("FormulasScheduler isShutdown");
            return;
        }

        // The callback must be attached before execute, because a synchronous scheduler runs the
        // task at once.
        runnable.setCallback((calculation, result, sessionId, vertexIndex) -> formulasScheduler.notifyResult(callback, calculation, result, sessionId, vertexIndex));
        formulasScheduler.execute(runnable);
    }

    public void cancel() {
        formulasScheduler.cancel();
    }
}
