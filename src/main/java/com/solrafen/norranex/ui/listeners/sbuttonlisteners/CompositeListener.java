/*
 * Keeps TitledExecutors in the order they are added; subclasses read them through getExecutors.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A button action made of several named actions; the subclass decides which of them runs.
 */
public abstract class CompositeListener implements Executor {

    private final List<TitledExecutor> executors = new ArrayList<>();

    public void addExecutor(TitledExecutor executor) {
        executors.add(executor);
    }

    /**
     * Returns the live list, not a copy, so it also shows executors added later.
     */
    protected Collection<TitledExecutor> getExecutors() {
        return executors;
    }
}
