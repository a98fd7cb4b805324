/*
 * Both fields are public and final, set once by the constructor and read directly, with no null
 * check on either argument.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.values.SValue;

/**
 * One finished calculation of a session with the value it produced (null when it failed).
 */
public class CalculationResult {
    public final Calculation calculation;
    public final SValue value;

    public CalculationResult(Calculation calculation, SValue value) {
        this.calculation = calculation;
        this.value = value;
    }
}
