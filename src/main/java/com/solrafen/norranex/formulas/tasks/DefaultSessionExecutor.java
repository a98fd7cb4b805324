/*
 * Runs a dependency-ordered group of calculations one level at a time: each set in levels holds
 * indexes into vertexes, and every calculation of a level must report through onFinished before
 * the next level starts. execute hands the current level's calculations to the FormulasHandler,
 * choosing a task type from each calculation's goal and control. onFinished counts completions and
 * collects results. When a level's count is reached, it advances currentLevel and calls execute
 * again, and once no level is left the collected results go to the ResultsListener in one call.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.formulas.CalculationGoal;
import com.solrafen.norranex.formulas.CalculationResult;
import com.solrafen.norranex.formulas.ResultsListener;
import com.solrafen.norranex.formulas.SessionExecutor;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DefaultSessionExecutor implements SessionExecutor, CalculationFinishListener {

    /**
     * Ordered sets of indexes into vertexes; the list order is the order in which levels run.
     */
    private final List<Set<Integer>> levels;
    private final List<Calculation> vertexes;
    private final SFormValue formValue;
    private final boolean notRecalculateParent;
    private final FormulasHandler formulasHandler;
    private final Map<String, String> controlNames;
    private final String key;
    private final String sessionId;
    private final ResultsListener listener;
    /**
     * Accumulates results across all levels and is never cleared, so a call to execute after the
     * last level reports the same list again.
     */
    private List<CalculationResult> results = new ArrayList<>();
    /**
     * Completions seen so far in the current level; reset to 0 whenever the level advances.
     */
    private int currentLevelSize = 0;
    private int currentLevel = 0;

    public DefaultSessionExecutor(SFormValue formValue, ResultsListener listener, List<Set<Integer>> levels,
                                  List<Calculation> vertexes, boolean notRecalculateParent,
                                  FormulasHandler formulasHandler, Map<String, String> controlNames, String key) {
        this.formValue = formValue;
        this.listener = listener;
        this.levels = levels;
        this.vertexes = vertexes;
        this.notRecalculateParent = notRecalculateParent;
        this.formulasHandler = formulasHandler;
        this.controlNames = controlNames;
        this.key = key;
        // One id per executor, stamped on every task it creates.
        sessionId = UUID.randomUUID().toString();
    }

    @Override
    public void execute() {
        // Also the end of a run: with two levels, the last callback of level 1 raises currentLevel
        // to 2 and lands here.
        if (levels.isEmpty() || currentLevel >= levels.size()) {
            listener.onResults(results);
            return;
        }

        for (Integer vertexIndex : levels.get(currentLevel)) {
            calculate(vertexes.get(vertexIndex), this, sessionId, vertexIndex);
        }
    }

    @Override
    public void onFinished(Calculation calculation, SValue result, String sessionId, Integer vertexIndex) {
        // Callbacks may come in any order; for level {3, 5, 7} the third callback completes the
        // level whichever vertex it belongs to.
        currentLevelSize++;
        results.add(new CalculationResult(calculation, result));

        if (currentLevelSize >= levels.get(currentLevel).size()) {
            currentLevelSize = 0;
            currentLevel++;
            execute();
        }
    }

    private void calculate(Calculation calculation, CalculationFinishListener listener, String sessionId, Integer vertexIndex) {
        BaseCalculationTask task = null;
        switch (calculation.getGoal()) {
            case VALUE:
            case ITEM_LIST_VALUE:
            case DEFAULT_VALUE:
                // Server-filtered controls get the server task, except a MultipleChoiceList's
                // DEFAULT_VALUE, which is computed locally.
                if (calculation.getControl() instanceof ServerFilteredControl && !isMultipleChoiceDefaultValue(calculation)) {
                    task = new ServerFilteredControlCalculationTask(calculation, controlNames, formValue, notRecalculateParent, key, vertexIndex);
                } else {
                    task = new SimpleCalculationTask(calculation, controlNames, formValue, notRecalculateParent, vertexIndex);
                }
                break;
            case ENABLE:
            case SHOW:
            case SHOW_LIST:
                task = new BooleanCalculationTask(calculation, controlNames, formValue, notRecalculateParent, vertexIndex);
                break;
        }
        // The session id is set before hand-off, because the current-thread scheduler runs the
        // task inside formulasHandler.execute.
        task.setSessionId(sessionId);
        formulasHandler.execute(task, listener);
    }

    /**
     * True only when both the control type and the DEFAULT_VALUE goal match.
     */
    private boolean isMultipleChoiceDefaultValue(Calculation calculation) {
        return calculation.getControl() instanceof MultipleChoiceList &&
                CalculationGoal.DEFAULT_VALUE.equals(calculation.getGoal());
    }
}
