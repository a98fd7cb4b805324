/*
 * Keeps one stack of form entries per tab, tracks the current tab, and turns pushes, pops, tab
 * changes and returns to the root into transitions. Each transition is given to the registered
 * dispatcher, or held as pending while none is registered and handed over when one registers.
 * Forms pushed while no tab is current wait in a list and are pushed once a tab becomes current
 * through changeTab or forceSetCurrentTab.
 */
package com.solrafen.norranex.navigation;

import android.os.Bundle;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.navigation.transaction.Forward;
import com.solrafen.norranex.navigation.transaction.Transition;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The app's forms: one stack of forms per tab, the tab shown, and the moves between forms. Each
 * move is handed to the registered dispatcher, which shows it; a move made while no dispatcher is
 * registered (the screen is paused) is handed over once one is.
 */
public class FormManager {

    /**
     * A form on a tab's stack: its value, the action it was opened by, the arguments it was opened
     * with, whether its opener waits for its value, and the state it had when another form covered
     * it.
     */
    public static class FormEntry {
        public final SFormValue formValue;
        public final NavigationAction action;
        public final Bundle startArguments;
        public final boolean forResult;
        /**
         * The only field that can change: the dispatcher sets it when another form covers this
         * one, and it is handed back to the form when the form is shown again.
         */
        public Serializable state;

        public FormEntry(SFormValue formValue, NavigationAction action, Bundle startArguments, boolean forResult) {
            this.formValue = formValue;
            this.action = action;
            this.startArguments = startArguments;
            this.forResult = forResult;
        }

        @Override
        public String toString() {
            return "FormEntry{controlId=" + formValue.getControlId() + ", action=" + action + ", forResult=" + forResult + '}';
        }
    }

    /**
     * Tab ids mapped to their stacks, kept in the order the tabs were added; the last entry of a
     * list is the form shown.
     */
    private final Map<String, List<FormEntry>> tabs = new LinkedHashMap<>();
    /**
     * Null until a tab is made current, and again after the current tab is removed or the tabs are
     * reset.
     */
    private String currentTab;
    private Dispatcher dispatcher;
    /**
     * Only one move is held: a second move while paused replaces the first, so the dispatcher
     * later gets just the latest one.
     */
    private Transition pendingTransition;
    /**
     * Forms pushed before any tab was current (a document opened from another app while the
     * screen is built); they go on the first tab made current.
     */
    private final List<FormEntry> waitingForTab = new ArrayList<>();

    public void registerDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
        if (dispatcher != null && pendingTransition != null) {
            Transition transition = pendingTransition;
            // Cleared before dispatching, so a move the dispatcher triggers is not overwritten by
            // this same pending transition.
            pendingTransition = null;
            dispatcher.dispatch(transition);
        }
    }

    public void unregisterDispatcher() {
        // After this, moves are stored as pending rather than shown.
        dispatcher = null;
    }

    //region Tabs

    public void resetTabs() {
        // Drops every stack, the current tab, a pending move and the forms waiting for a tab.
        tabs.clear();
        currentTab = null;
        pendingTransition = null;
        waitingForTab.clear();
    }

    public boolean containsTab(String tabId) {
        return tabs.containsKey(tabId);
    }

    /**
     * A tab whose first form is the tab's control.
     */
    public void addTab(Control tab) {
        List<FormEntry> stack = new ArrayList<>();
        stack.add(new FormEntry(new SFormValue(tab.getControlId()), NavigationAction.CHANGE_TAB, null, false));
        // A tab already added under the same id has its stack replaced, losing its forms.
        tabs.put(tab.getControlId(), stack);
    }

    /**
     * A tab with no form yet; its forms are pushed on it.
     */
    public void addTab(String tabId) {
        // As with the other addTab, an existing stack under this id is replaced by an empty one.
        tabs.put(tabId, new ArrayList<FormEntry>());
    }

    public void removeTab(String tabId) {
        tabs.remove(tabId);
        // Removing the current tab leaves none current, so later pushes wait for a tab.
        if (tabId.equals(currentTab)) {
            currentTab = null;
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Makes the tab current without showing anything (the screen shows it by itself).
     */
    public void forceSetCurrentTab(String tabId) {
        currentTab = tabId;
        // Forms that were waiting are pushed onto the new tab now, and each push dispatches a
        // forward move.
        pushWaitingForms();
    }

    /**
     * Shows the tab's top form; a tab not added yet starts with its own control's form.
     */
    public void changeTab(String tabId) {
        // Taken before currentTab changes, so the transition starts from the form shown on the old
        // tab; it is null when no tab was current.
        FormEntry from = getTop(currentTab);
        if (!tabs.containsKey(tabId)) {
            List<FormEntry> stack = new ArrayList<>();
            stack.add(new FormEntry(new SFormValue(tabId), NavigationAction.CHANGE_TAB, null, false));
            tabs.put(tabId, stack);
        }
        currentTab = tabId;
        // A move is dispatched even when tabId is already the current tab, showing its top form
        // again.
        dispatch(new Transition(from, getTop(tabId), Direction.FORWARD, NavigationAction.CHANGE_TAB));
        pushWaitingForms();
    }

    private void pushWaitingForms() {
        // Copied and then cleared because push adds an entry back to waitingForTab when the
        // current tab has no stack; looping over the copy keeps the loop from changing the list it
        // walks.
        List<FormEntry> waiting = new ArrayList<>(waitingForTab);
        waitingForTab.clear();
        for (FormEntry entry : waiting) {
            push(entry);
        }
    }

    public boolean isFirstFormForTab(String tabId) {
        List<FormEntry> stack = tabs.get(tabId);
        // An unknown tab counts as being on its first form, as does a stack of zero or one
        // entries.
        return stack == null || stack.size() <= 1;
    }

    public int getCurrentTabSize() {
        List<FormEntry> stack = tabs.get(currentTab);
        return stack != null ? stack.size() : 0;
    }

    //endregion

    //region Forms

    /**
     * The value of the form shown in the current tab, null when the tab has none.
     */
    public SFormValue getCurrentValue() {
        FormEntry top = getTop(currentTab);
        return top != null ? top.formValue : null;
    }

    public void pushForm(SFormValue formValue) {
        // Plain pushes use NavigationAction.DEFAULT and do not wait for a result.
        pushForm(formValue, NavigationAction.DEFAULT);
    }

    public void pushForm(SFormValue formValue, NavigationAction action) {
        pushForm(formValue, action, null);
    }

    public void pushForm(SFormValue formValue, NavigationAction action, Bundle startArguments) {
        push(new FormEntry(formValue, action, startArguments, false));
    }

    public void pushFormForResult(SFormValue formValue, NavigationAction action) {
        pushFormForResult(formValue, action, null);
    }

    /**
     * The form's value goes back to the form under it when it is closed with its result.
     */
    public void pushFormForResult(SFormValue formValue, NavigationAction action, Bundle startArguments) {
        push(new FormEntry(formValue, action, startArguments, true));
    }

    private void push(FormEntry entry) {
        // With no current tab, or a current tab that has no stack, the lookup gives null and the
        // form waits.
        List<FormEntry> stack = tabs.get(currentTab);
        if (stack == null) {
            Timber.d("Form %s waits for a tab", entry.formValue.getControlId());
            waitingForTab.add(entry);
            return;
        }
        // Read before the add, so the move starts from the form being covered; this is null when
        // the stack was empty.
        FormEntry from = getTop(currentTab);
        stack.add(entry);
        dispatch(new Forward(from, entry));
    }

    /**
     * Closes the form shown and goes back to the one under it; with saveFormResultToBundle that form
     * gets formValue as the closed form's result. The first form of a tab is not closed.
     */
    public void popForm(SFormValue formValue, boolean saveFormResultToBundle) {
        List<FormEntry> stack = tabs.get(currentTab);
        // A stack of one form is left as it is: the first form of a tab is never closed, and
        // nothing is dispatched.
        if (stack == null || stack.size() < 2) {
            Timber.w("Nothing to go back to in tab %s", currentTab);
            return;
        }
        FormEntry popped = stack.remove(stack.size() - 1);
        // The move back uses the action the closed form was opened with, so the screen can undo
        // that kind of move.
        Transition transition = new Transition(popped, getTop(currentTab), Direction.BACKWARD, popped.action);
        if (saveFormResultToBundle) {
            // Attached only when asked; otherwise the form shown next gets no result, even if it
            // opened the closed form with pushFormForResult.
            transition.formResult = formValue;
        }
        dispatch(transition);
    }

    /**
     * Closes every form of the current tab above its first one and shows that one.
     */
    public void backToRootForm() {
        List<FormEntry> stack = tabs.get(currentTab);
        if (stack == null || stack.size() < 2) {
            return;
        }
        // Kept before trimming, so the single move back starts from the form that was shown; the
        // forms between it and the root get no moves of their own.
        FormEntry top = stack.get(stack.size() - 1);
        while (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
        dispatch(new Transition(top, stack.get(0), Direction.BACKWARD, top.action));
    }

    //endregion

    private FormEntry getTop(String tabId) {
        // A null tab id gives null here, with no map lookup.
        List<FormEntry> stack = tabId != null ? tabs.get(tabId) : null;
        return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void dispatch(Transition transition) {
        Timber.d("dispatch %s", transition);
        if (dispatcher != null) {
            dispatcher.dispatch(transition);
        } else {
            // With no dispatcher the move is stored as pending, replacing any move already held.
            pendingTransition = transition;
        }
    }
}
