/*
 * Builds a dependency graph of formula calculations from a form's controls and runs recalculation
 * sessions when values change. During construction, each control yields Calculation vertices for
 * value, item-list value, enable, show, show-list and default value. An edge runs from a named
 * control's value vertex to every vertex whose formula refers to that name, and the graph is
 * checked for cycles and split into topological levels. A value change puts a control id into
 * eventQueue, and valueDependsOn maps that id to the start vertices. startSession walks the levels
 * downward from those vertices and hands the per-level index sets to DefaultSessionExecutor, whose
 * results go to the ResultHandler listeners. isRunning allows one session at a time; events that
 * arrive during a session wait in the queue and are run when it finishes.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.ContainerControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.formulas.tasks.DefaultSessionExecutor;
import com.solrafen.norranex.formulas.tasks.FormulasHandler;
import com.solrafen.norranex.formulas.tasks.FormulasThreadPoolScheduler;
import com.solrafen.norranex.interfaces.HasDefaultValueByFormula;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ControlValueFormulasManager {

    /**
     * Maps a control name to its control id. It resolves the variable names found in formulas and
     * is also passed to every session.
     */
    private Map<String, String> controlNames;

    /**
     * While false, the recalculateDependentCalc overloads ignore value changes; recalculateAll,
     * recalculateCalcManual and recalculateAllSubmissions do not check it.
     */
    private boolean enabled = false;

    /**
     * set to true when the dependency graph was built without cycles
     */
    private boolean isInitialized = false;

    /**
     * set to true while a recalculation session is running
     */
    protected boolean isRunning = false;

    /**
     * Passed through unchanged to each DefaultSessionExecutor.
     */
    private boolean notRecalculateParent = false;

    /**
     * Indices of vertices whose formula text contains "<user.location"; needLocationPermission
     * reports whether there are any.
     */
    private Set<Integer> locationIndexes;
    /**
     * Indices of vertices whose formula text contains "<submissions"; recalculateAllSubmissions
     * uses them as its start set.
     */
    private Set<Integer> submissionsIndexes;

    private final SFormValue formValue;
    /**
     * Passed unchanged to each session executor.
     */
    private String key = null;
    private CycleDetectionListener cycleDetectionListener = null;
    private final FormulasHandler formulasHandler;

    /**
     * Maps a control id to the indices of the calculations whose formulas name that control. It
     * holds entries for plain inputs too, not only for calculated controls, so editing an input
     * reaches its dependents.
     */
    private Map<String, Set<Integer>> valueDependsOn;

    /**
     * Control ids that changed and are not yet processed. Because it is a set, repeated changes to
     * one control collapse into one entry.
     */
    private Set<String> eventQueue;
    /**
     * Assigned only when no cycle was found; otherwise it stays null and isInitialized stays
     * false, and the public entry points check that flag.
     */
    private DirectedGraph graph;

    private ResultHandler resultHandler = new ResultHandler();

    /**
     * Completion listeners passed while a session was running; notified after the next session.
     */
    private final List<CompletionListener> pendingListeners = new ArrayList<>();

    /**
     * Shares formulasHandler and graph (the same Calculation objects) with the source, and copies
     * its maps and sets into new collections. The inner index sets of valueDependsOn are still
     * shared, because the HashMap copy constructor is shallow. The cycle listener, key,
     * notRecalculateParent and result listeners are not copied, and isRunning starts false.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager copy, SFormValue formValue) {
        this.formulasHandler = copy.formulasHandler;
        this.controlNames = new HashMap<>(copy.controlNames);
        this.locationIndexes = new HashSet<>(copy.locationIndexes);
        this.submissionsIndexes = new HashSet<>(copy.submissionsIndexes);
        this.formValue = formValue;
        this.enabled = copy.enabled;
        this.isInitialized = copy.isInitialized;
        this.valueDependsOn = new HashMap<>(copy.valueDependsOn);
        this.eventQueue = new HashSet<>(copy.eventQueue);
        this.graph = copy.graph;
    }

    /**
     * The listener and handler are assigned before init runs, because init may report a cycle
     * through cycleDetectionListener right away.
     */
    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue, CycleDetectionListener listener, FormulasHandler handler) {
        this.cycleDetectionListener = listener;
        this.formulasHandler = handler;
        this.formValue = formValue;
        init(controls);
    }

    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue) {
        // Uses a FormulasHandler built on the shared FormulasThreadPoolScheduler instance.
        this(controls, formValue, null, new FormulasHandler(FormulasThreadPoolScheduler.getInstance()));
    }

    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue, FormulasHandler handler) {
        this(controls, formValue, null, handler);
    }

    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue, CycleDetectionListener listener) {
        this(controls, formValue, listener, new FormulasHandler(FormulasThreadPoolScheduler.getInstance()));
    }

    public void setNotRecalculateParent(boolean notRecalculateParent) {
        this.notRecalculateParent = notRecalculateParent;
    }

    /**
     * Vertex indices are positions in the vertexes list, and every index set in this class refers
     * to those positions.
     */
    private void init(Collection<Control> controls) {
        controlNames = new HashMap<>();
        eventQueue = new HashSet<>();
        valueDependsOn = new HashMap<>();
        List<Calculation> vertexes = new LinkedList<>();

        for (Control control : controls) {
            if (StringUtils.isNotBlank(control.getName())) {
                controlNames.put(control.getName(), control.getControlId());
            }
            initCalculations(control, vertexes);
        }

        DirectedGraph g = new DirectedGraph(vertexes);
        // Edges have to exist before the cycle check and the topological sort.
        fillDependencies(g);
        Calculation cyclic = GraphUtils.getCyclic(g);
        if (cyclic != null) {
            // If there is a cycle, the listener hears about one vertex on it, and graph is not
            // assigned.
            dispatchCycleDetection(cyclic);
            isInitialized = false;
        } else {
            // Levels put each vertex after its predecessors, and startSession relies on that when
            // it iterates levels in order.
            g.addLevels(GraphUtils.topologicalSort(g));
            markManualCalculations(controls, g);

            graph = g;
            isInitialized = true;
        }
    }

    /**
     * One control can give several vertices. For example, a CalculatedField with a formula, an
     * enabling formula and a viewing formula gives three: VALUE, ENABLE and SHOW.
     */
    private void initCalculations(Control control, List<Calculation> vertexes) {
        String name = control.getName();
        String controlId = control.getControlId();
        if (StringUtils.isNotBlank(name)) {
            controlNames.put(name, controlId);
        }

        // Covers server-filtered controls, whether direct or wrapped in a container; the vertex
        // targets the wrapped control. Its formula is empty, and findDependencyNames reads its
        // dependencies from the filter variables instead.
        if (control instanceof ServerFilteredControl || (control.isControlContainer() && control.getWrappedControl() instanceof ServerFilteredControl)) {
            Control serverFilteredControl = control.isControlContainer() ? control.getWrappedControl() : control;
            List<String> vars = ((ServerFilteredControl) serverFilteredControl).getFilterVariables();
            // By Java precedence this reads as (has filter variables) || DSCalculatedField, so a
            // DSCalculatedField gets a vertex even with no variables.
            if (vars != null && !vars.isEmpty() || control instanceof DSCalculatedField) {
                Calculation calculation = new Calculation();
                calculation.setControlId(serverFilteredControl.getControlId());
                calculation.setControl(serverFilteredControl);
                calculation.setFormula(new Formula(""));
                calculation.setGoal(CalculationGoal.VALUE);
                vertexes.add(calculation);
            }
        } else if (control instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) control;
            String text = calculatedField.getFormula();
            if (StringUtils.isNotBlank(text)) {
                Calculation calculation = new Calculation();
                Formula formula = new Formula(text);
                calculation.setControlId(controlId);
                calculation.setControl(calculatedField);
                calculation.setFormula(formula);
                calculation.setGoal(CalculationGoal.VALUE);
                vertexes.add(calculation);
            }
        } else if (control instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) control;
            List<DataMapping> fieldsMappings = fileUploadInput.getFieldsMappings();
            // Each mapping with a non-blank input field id becomes its own ITEM_LIST_VALUE vertex,
            // and that id text serves as the formula.
            for (DataMapping mapping : fieldsMappings) {
                String text = mapping.getInputFieldId();
                if (StringUtils.isNotBlank(text)) {
                    Calculation calculation = new Calculation();
                    Formula formula = new Formula(text);
                    calculation.setControlId(controlId);
                    calculation.setControl(fileUploadInput);
                    calculation.setFormula(formula);
                    calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
                    vertexes.add(calculation);
                }
            }
        }

        Formula stateFormula = control.getEnablingFormula();
        // Labels attached to buttons never get enable or show vertices; the same test applies to
        // the viewing formula below.
        if (stateFormula != null && !(control instanceof Label && ((Label) control).isForButton())) {
            if (StringUtils.isNotBlank(stateFormula.getFormula())) {
                Calculation c = new Calculation();
                c.setControlId(controlId);
                c.setControl(control);
                c.setGoal(CalculationGoal.ENABLE);
                c.setFormula(stateFormula);
                vertexes.add(c);
            }
        }

        // Gives one SHOW_LIST vertex for each expanded page that has a non-blank showing formula;
        // the page id tells the vertices of one control apart.
        if (control instanceof ContainerControl) {
            for (NorranexPage page : control.getPages()) {
                if (page instanceof ExpandedNorranexPage) {
                    ExpandedNorranexPage expandableModalNorranexPage = (ExpandedNorranexPage) page;
                    String pageId = expandableModalNorranexPage.getPageId();
                    Formula showingFormula = expandableModalNorranexPage.getShowingFormula();
                    if (showingFormula != null && StringUtils.isNotBlank(showingFormula.getFormula())) {
                        Calculation c = new Calculation();
                        c.setControlId(controlId);
                        c.setControl(control);
                        c.setChildId(pageId);
                        c.setGoal(CalculationGoal.SHOW_LIST);
                        c.setFormula(showingFormula);
                        vertexes.add(c);
                    }
                }
            }
        }

        stateFormula = control.getViewingFormula();
        if (stateFormula != null && !(control instanceof Label && ((Label) control).isForButton())) {
            if (StringUtils.isNotBlank(stateFormula.getFormula())) {
                Calculation c = new Calculation();
                c.setControlId(controlId);
                c.setControl(control);
                c.setGoal(CalculationGoal.SHOW);
                c.setFormula(stateFormula);
                vertexes.add(c);
            }
        }

        // A default-value formula becomes a DEFAULT_VALUE vertex, which sessions skip unless
        // skipDefaults is false or the field is marked dontUse.
        if (control instanceof HasDefaultValueByFormula) {
            String text = ((HasDefaultValueByFormula) control).getDefaultValue();
            if (StringUtils.isNotBlank(text)) {
                Calculation c = new Calculation();
                Formula formula = new Formula(text);
                c.setControlId(controlId);
                c.setControl(control);
                c.setFormula(formula);
                c.setGoal(CalculationGoal.DEFAULT_VALUE);
                vertexes.add(c);
            }
        }
    }

    /**
     * For every CalculateButton or SelectButton, marks the value-goal vertices of the listed
     * controls as manual. Enable and show vertices of those controls stay automatic.
     */
    private void markManualCalculations(Collection<Control> controls, DirectedGraph g) {
        for (Control control : controls) {
            Set<String> controlIds = null;
            if (control instanceof CalculateButton) {
                CalculateButton button = (CalculateButton) control;
                controlIds = button.getCalculatedFieldsId();
            } else if (control instanceof SelectButton) {
                SelectButton select = (SelectButton) control;
                controlIds = select.getSelectControls();
            }
            if (controlIds == null || controlIds.isEmpty()) continue;
            int size = g.getSize();
            for (int i = 0; i < size; i++) {
                Calculation calculation = g.getVertex(i);
                if (controlIds.contains(calculation.getControlId()) && isValueGoal(calculation)) {
                    calculation.setManual(true);
                }
            }
        }
    }

    /**
     * Resets both index sets, then visits every vertex once, recording its location and
     * submissions use and its edges.
     */
    private void fillDependencies(DirectedGraph g) {
        locationIndexes = new HashSet<>();
        submissionsIndexes = new HashSet<>();

        int size = g.getSize();
        for (int i = 0; i < size; i++) {
            Calculation calculation = g.getVertex(i);
            findLocationCalculation(i, calculation);
            findSubmissionsCalculation(i, calculation);
            findDependencyValues(i, calculation, g);
        }
    }

    /**
     * For each referenced name, adds an edge from the first value-goal vertex of the control with
     * that name, if any; break keeps it to one edge. The dependency is recorded in valueDependsOn
     * even when the named control has no vertex, such as a plain input. For example, a formula
     * naming price (an input) and qty (a calculated field) records itself under both ids but gets
     * an edge only from qty's VALUE vertex. Unknown names are logged and skipped.
     */
    private void findDependencyValues(int index, Calculation calculation, DirectedGraph g) {
        List<String> controlNames = findDependencyNames(calculation);
        for (String name : controlNames) {
            String controlId = this.controlNames.get(name);
            if (controlId != null) {
                int size = g.getSize();
                for (int i = 0; i < size; i++) {
                    Calculation c = g.getVertex(i);
                    Control control = c.getControl();
                    if (isValueGoal(c) && control != null && name.equals(control.getName())) {
                        g.addEdge(i, index);
                        break;
                    }
                }
                setValueDependsOn(controlId, index);
            } else {
                Timber.e("Undefined field: %s", name);
            }
        }
    }

    /**
     * Returns the referenced control names, possibly with duplicates.
     */
    private List<String> findDependencyNames(Calculation calculation) {
        Control control = calculation.getControl();
        Timber.d("Dependencies for: " + control + " : " + calculation.getGoal() + " " + calculation.getFormula().getFormula());

        List<String> result = new ArrayList<>();

        // Server-filtered VALUE and DEFAULT_VALUE vertices take their names from the filter
        // variables, with angle brackets removed. Every other vertex scans its formula with
        // FormulasEngine.variablesPattern.
        if (control instanceof ServerFilteredControl &&
                (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            if (control.isControlContainer()) {
                control = control.getWrappedControl();
            }
            List<String> params = ((ServerFilteredControl) control).getFilterVariables();
            if (params != null) {
                for (String param : params) {
                    String name = param.replace("<", "").replace(">", "");
                    result.add(name);
                }
            }
        } else {
            Formula calculationFormula = calculation.getFormula();
            Matcher matcher = FormulasEngine.variablesPattern.matcher(calculationFormula.getFormula());

            while (matcher.find()) {
                String fullCalcName = matcher.group(0);
                // Whole matches listed as user or device values are not control references and
                // give no dependency.
                if (!ArrayUtils.contains(UserLoginInfo.USER_VALUES, fullCalcName)
                        && !ArrayUtils.contains(Utils.DEVICE_VALUES, fullCalcName)) {
                    String name = matcher.group(1);
                    String logName = StringUtils.join(name.split("\\."), ".");
                    Timber.d("Field: %s", logName);
                    // Only the part before the first dot names the control; for example, a
                    // captured "order.total" becomes "order".
                    result.add(name.split("\\.")[0]);
                }
            }
        }

        return result;
    }

    /**
     * Only these three goals produce a control's value. Only they can be the source of an edge or
     * be marked manual.
     */
    private boolean isValueGoal(Calculation calc) {
        CalculationGoal goal = calc.getGoal();
        return CalculationGoal.DEFAULT_VALUE.equals(goal) || CalculationGoal.VALUE.equals(goal)
                || CalculationGoal.ITEM_LIST_VALUE.equals(goal);
    }

    /**
     * Because the value is a set, a formula that names the same control twice records its index
     * once.
     */
    private void setValueDependsOn(String fieldName, int calculationIndex) {
        Set<Integer> depends = valueDependsOn.get(fieldName);
        if (depends == null) {
            depends = new HashSet<>();
            depends.add(calculationIndex);
            valueDependsOn.put(fieldName, depends);
        } else {
            depends.add(calculationIndex);
        }
    }

    /**
     * Without a listener, the cycle is neither logged nor reported.
     */
    private void dispatchCycleDetection(Calculation calculation) {
        if (cycleDetectionListener != null) {
            Timber.e("Cyclic dependency found in formula %s", calculation.getFormula().getFormula());
            cycleDetectionListener.onCycleFound(calculation.getFormula().getFormula(), calculation.getControl());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Starts recalculation of the calculations that depend on the given value.
     */
    public void recalculateDependentCalc(SValue value) {
        // Changes that arrive while a session runs stay in eventQueue and are picked up when that
        // session ends.
        if (enabled && isInitialized && value != null) {
            eventQueue.add(value.getControlId());
            checkEventQueueAndRun(null);
        }
    }

    /**
     * If the change is ignored, the listener still completes at once, so callers never wait
     * forever.
     */
    public void recalculateDependentCalc(SValue value, final CompletionListener listener) {
        if (enabled && isInitialized && value != null) {
            eventQueue.add(value.getControlId());
            checkEventQueueAndRun(listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Returns true only if a session actually started. It returns false when the change was
     * ignored, when it waits behind a running session, or when nothing depends on it.
     */
    public boolean recalculateDependentCalc(Set<String> valueId) {
        if (enabled && isInitialized && valueId != null) {
            eventQueue.addAll(valueId);
            return checkEventQueueAndRun(null);
        } else {
            return false;
        }
    }

    /**
     * While a session runs, queued ids stay put and the listener is parked in pendingListeners.
     * Otherwise the queue is copied and cleared before the session starts, so ids added during the
     * session go to the next round. Example: with A mapped to {2,5} and B to {5}, queuing A and B
     * starts from {2,5}.
     */
    private boolean checkEventQueueAndRun(CompletionListener listener) {
        if (isRunning) {
            if (listener != null) pendingListeners.add(listener);
            return false;
        }
        Set<String> queue = new HashSet<>(eventQueue);
        eventQueue.clear();

        Set<Integer> recalculateIndexes = new HashSet<>();
        for (String s : queue) {
            Set<Integer> calculations = valueDependsOn.get(s);
            if (calculations != null && !calculations.isEmpty()) {
                recalculateIndexes.addAll(calculations);
            }
        }
        return startSession(recalculateIndexes, true, true, listener);
    }

    private boolean startSession(Set<Integer> startIndexes) {
        return startSession(startIndexes, true, true, null);
    }

    /**
     * vertexesMustBeCalculated starts as the start set and grows with the downstream neighbours of
     * each vertex it reaches, so later levels run only what depends on earlier work. Trace: start
     * {0}, edges 0→3 and 3→4, levels [{0,1},{3},{4}] gives [{0},{3},{4}], and vertex 1 is never
     * run. A skipped vertex still passes the walk on to its dependents.
     */
    private boolean startSession(Set<Integer> startIndexes, boolean skipManuals, boolean skipDefaults, final CompletionListener listener) {
        // A formValue with needRecalculate false suppresses every session.
        if (startIndexes == null || startIndexes.isEmpty() || !formValue.needRecalculate) {
            if (listener != null) listener.onComplete();
            return false;
        }

        List<Set<Integer>> recalculateIndices = new ArrayList<>();

        Set<Integer> vertexesMustBeCalculated = new HashSet<>(startIndexes);

        int levelsSize = graph.getLevelsSize();
        for (int i = 0; i < levelsSize; i++) {
            Set<Integer> vertexes = graph.getLevel(i);

            Set<Integer> levelIndices = new HashSet<>();
            for (Integer vertex : vertexes) {
                Calculation calculation = graph.getVertex(vertex);
                Control control = calculation.getControl();
                // skip if it's default value formula and skipDefaults is true
                boolean isDefaultValueCalc = CalculationGoal.DEFAULT_VALUE.equals(calculation.getGoal()) && skipDefaults;
                if (isDefaultValueCalc && control instanceof HasFieldId) {
                    HasFieldId hasFieldId = (HasFieldId) control;
                    FieldId fieldId = hasFieldId.getFieldId();
                    if (fieldId != null && fieldId.isDontUse()) {
                        isDefaultValueCalc = false;
                    }
                }
                boolean notCalculate = (calculation.isManual() && skipManuals) || isDefaultValueCalc;

                if (vertexesMustBeCalculated.contains(vertex)) {
                    vertexesMustBeCalculated.addAll(graph.getAdjacentDown(vertex));
                    if (!notCalculate) {
                        levelIndices.add(vertex);
                    }
                }
            }
            if (!levelIndices.isEmpty()) {
                // Vertices already placed are removed; skipped ones stay in the set, which has no
                // effect because each vertex sits in only one level.
                vertexesMustBeCalculated.removeAll(levelIndices);
                recalculateIndices.add(levelIndices);
            }
        }

        // When every reached vertex was skipped, no session starts and isRunning stays false.
        if (recalculateIndices.isEmpty()) {
            if (listener != null) listener.onComplete();
            return false;
        }
        // Set before execute, so any calls made until results arrive are queued instead of
        // starting a parallel session.
        isRunning = true;
        Timber.i("calculation is started");
        // Runs when the session ends: it dispatches each result to the listeners and clears
        // isRunning. It then completes this session's listener and drains the queue, with all
        // parked listeners combined into one listener for that next round.
        ResultsListener resultsListener = results -> {
            Timber.i("calculation is done");
            for (CalculationResult result : results) {
                resultHandler.notifyValueRecalculated(result.calculation, result.value);
            }
            isRunning = false;
            if (listener != null) listener.onComplete();
            // The parked list is copied and cleared first, so listeners parked during the next run
            // are kept apart from these.
            List<CompletionListener> pending = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            checkEventQueueAndRun(pending.isEmpty() ? null : () -> {
                for (CompletionListener l : pending) l.onComplete();
            });
        };
        // The ordered level sets index into graph.getVertexes(), the same list the indices were
        // built from.
        DefaultSessionExecutor session = new DefaultSessionExecutor(formValue, resultsListener, recalculateIndices, graph.getVertexes(), notRecalculateParent, formulasHandler, controlNames, key);
        session.execute();
        return true;
    }

    /**
     * Starts from the value vertices of the given controls with skipManuals off, so manual
     * vertices run; default-value vertices are still skipped. It does not check enabled.
     */
    public void recalculateCalcManual(Set<String> controlIds, CompletionListener listener) {
        if (!isInitialized || controlIds == null || controlIds.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        Set<Integer> startIndexes = new HashSet<>();
        for (int i = 0; i < graph.getSize(); i++) {
            Calculation vertex = graph.getVertex(i);
            if (isValueGoal(vertex) && controlIds.contains(vertex.getControlId())) {
                startIndexes.add(i);
            }
        }

        startSession(startIndexes, false, true, listener);
    }

    public void recalculateAll() {
        recalculateAll(null);
    }

    public void recalculateAll(final CompletionListener completionListener) {
        recalculateAll(true, true, completionListener);
    }

    /**
     * Starts from the first level set and lets startSession spread along the edges; the two flags
     * decide whether manual and default-value vertices run.
     */
    public void recalculateAll(boolean skipManuals, boolean skipDefaults, final CompletionListener completionListener) {
        if (isInitialized && graph.getLevelsSize() > 0) {
            Timber.d("Initial calculation count %s", graph.getSize());
            Set<Integer> startIndexes = graph.getLevels().get(0);
            startSession(startIndexes, skipManuals, skipDefaults, completionListener);
        } else {
            // Without a listener this branch does nothing, not even logging.
            if (completionListener != null) {
                Timber.d("isInitialized = %s", isInitialized);
                completionListener.onComplete();
            }
        }
    }

    /**
     * Runs from the vertices that mention submissions, with manual and default-value vertices
     * skipped.
     */
    public void recalculateAllSubmissions() {
        if (!isInitialized) return;
        startSession(submissionsIndexes);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * True when at least one formula text contains "<user.location".
     */
    public boolean needLocationPermission() {
        return !locationIndexes.isEmpty();
    }

    public boolean containsSubmissions() {
        return !submissionsIndexes.isEmpty();
    }

    public void setValueRecalculatedListener(ResultHandler.OnValueRecalculatedListener listener) {
        resultHandler.setValueRecalculatedListener(listener);
    }

    public void setDefaultValueRecalculatedListener(ResultHandler.OnDefaultValueRecalculatedListener listener) {
        resultHandler.setDefaultValueRecalculatedListener(listener);
    }

    public void setItemListValueRecalculatedListener(ResultHandler.OnItemListValueRecalculatedListener listener) {
        resultHandler.setItemListValueRecalculatedListener(listener);
    }

    public void setEnableRecalculatedListener(ResultHandler.OnEnableRecalculatedListener listener) {
        resultHandler.setEnableRecalculatedListener(listener);
    }

    public void setShowRecalculatedListener(ResultHandler.OnShowRecalculatedListener listener) {
        resultHandler.setShowRecalculatedListener(listener);
    }

    public void setShowListRecalculatedListener(ResultHandler.OnShowListRecalculatedListener listener) {
        resultHandler.setShowListRecalculatedListener(listener);
    }

    public void setListeners(
            ResultHandler.OnValueRecalculatedListener onValueRecalculatedListener,
            ResultHandler.OnDefaultValueRecalculatedListener onDefaultValueRecalculatedListener,
            ResultHandler.OnItemListValueRecalculatedListener onItemListValueRecalculatedListener,
            ResultHandler.OnEnableRecalculatedListener enableRecalculatedListener,
            ResultHandler.OnShowRecalculatedListener showRecalculatedListener,
            ResultHandler.OnShowListRecalculatedListener showListRecalculatedListener) {
        setValueRecalculatedListener(onValueRecalculatedListener);
        setDefaultValueRecalculatedListener(onDefaultValueRecalculatedListener);
        setItemListValueRecalculatedListener(onItemListValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
        setShowListRecalculatedListener(showListRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * A plain substring test; the empty formulas of server-filtered vertices never match.
     */
    private void findLocationCalculation(int index, Calculation calc) {
        String formula = calc.getFormula().getFormula();
        if (StringUtils.contains(formula, "<user.location")) {
            locationIndexes.add(index);
        }
    }

    private void findSubmissionsCalculation(int index, Calculation calc) {
        String formula = calc.getFormula().getFormula();
        if (StringUtils.contains(formula, "<submissions")) {
            submissionsIndexes.add(index);
        }
    }

    /**
     * Receives the formula text and control of one vertex on the detected cycle.
     */
    public interface CycleDetectionListener {
        void onCycleFound(String formula, Control control);
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Exceptions from cancelling are logged and swallowed; isRunning and the pending listeners are
     * left as they are.
     */
    public void stop() {
        if (formulasHandler != null) {
            try {
                formulasHandler.cancel();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
