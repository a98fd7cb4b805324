/*
 * A process-wide singleton that runs calculation tasks on a background thread pool and posts each
 * result to the Android main looper, so onFinished callbacks run on the main thread. The core size
 * equals the processor count and the maximum is twice that, with idle extra threads ending after
 * 30 seconds. Because the queue is unbounded, tasks wait in the queue once the core threads are
 * busy rather than starting threads beyond the core count.
 */
package com.solrafen.norranex.formulas.tasks;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.values.SValue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FormulasThreadPoolScheduler implements FormulasScheduler {
    private static FormulasThreadPoolScheduler INSTANCE;
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Numbers threads "FormulasTPS #1", "#2" and so on, with one counter for the whole process.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "FormulasTPS #" + count.getAndIncrement());
        }
    };

    private ThreadPoolExecutor threadPoolExecutor;

    public static FormulasThreadPoolScheduler getInstance() {
        // Created lazily on the first call; the second check under the class lock stops two
        // threads that both passed the outer check from each building an instance.
        if (INSTANCE == null) {
            synchronized (FormulasThreadPoolScheduler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FormulasThreadPoolScheduler();
                }
            }
        }
        return INSTANCE;
    }

    private FormulasThreadPoolScheduler() {
        threadPoolExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES,
                NUMBER_OF_CORES * 2,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory);
    }

    @Override
    public void execute(BaseCalculationTask runnable) {
        // Equal tasks share a session, so each is a distinct vertex that must report; none is dropped.
        threadPoolExecutor.execute(runnable);
    }

    @Override
    public boolean isShutdown() {
        return threadPoolExecutor.isShutdown();
    }

    @Override
    public void notifyResult(CalculationFinishListener callback, Calculation calculation, SValue result, String sessionId, Integer vertexIndex) {
        // The callback runs on the main thread some time after the worker thread has finished the
        // task.
        handler.post(() -> callback.onFinished(calculation, result, sessionId, vertexIndex));
    }

    @Override
    public void cancel() {
        // Only tasks still waiting in the queue are removed; running tasks go on and report, while
        // removed ones never call back.
        threadPoolExecutor.getQueue().clear();

    }
}
