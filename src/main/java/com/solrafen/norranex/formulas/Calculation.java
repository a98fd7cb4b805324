/*
 * Holds one formula-driven computation: the control it targets, an optional child page id, what it
 * computes (goal), the formula text and a manual flag. Instances are the vertices of the
 * dependency graph that ControlValueFormulasManager builds. Equality and hashing cover every field
 * except the Control object, so two calculations for the same control id, child, formula, goal and
 * manual flag count as equal.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.Formula;

import java.util.Objects;

public class Calculation {

    private String controlId;
    /**
     * Set only for SHOW_LIST calculations, where it holds the page id; that way one container can
     * own several show-list calculations.
     */
    private String childId;
    private CalculationGoal goal;
    private Formula formula;
    /**
     * Kept for evaluation and name lookups, but left out of equals and hashCode.
     */
    private Control control;
    /**
     * Marked true for value calculations of controls listed by a calculate or select button;
     * automatic sessions then skip them.
     */
    private boolean isManual;

    public Calculation() {
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public CalculationGoal getGoal() {
        return goal;
    }

    public void setGoal(CalculationGoal goal) {
        this.goal = goal;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Calculation)) return false;
        Calculation that = (Calculation) o;
        // The goal is compared by reference, not with equals.
        return isManual() == that.isManual() &&
                Objects.equals(getControlId(), that.getControlId()) &&
                Objects.equals(getChildId(), that.getChildId()) &&
                Objects.equals(getFormula(), that.getFormula()) &&
                getGoal() == that.getGoal();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getControlId(), getChildId(), getFormula(), getGoal(), isManual());
    }
}
