/*
 * Pairs a formula string with an inverted flag as a mutable bean; the three constructors differ
 * only in which of the two they set.
 */
package com.solrafen.norranex.config.controls;

/**
 * A formula of the config, for example a show/hide or enable/disable condition. An inverted
 * formula applies when its condition does not hold.
 */
public class Formula {
    private String formula;
    private boolean inverted;

    public Formula() {
    }

    /**
     * Leaves inverted false, so new Formula("x") holds the same state as new Formula("x", false);
     * the no-arg form also leaves formula null.
     */
    public Formula(String formula) {
        this.formula = formula;
    }

    public Formula(String formula, boolean inverted) {
        this.formula = formula;
        this.inverted = inverted;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
