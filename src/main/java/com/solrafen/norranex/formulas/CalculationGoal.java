/*
 * A fieldless enum, so goals compare by identity and can drive a switch over the six targets.
 */
package com.solrafen.norranex.formulas;

/**
 * What a calculation's result is used for: a control's value, default value or item list value,
 * or its enabled, shown or child-page shown state.
 */
public enum CalculationGoal {
    VALUE,
    DEFAULT_VALUE,
    ITEM_LIST_VALUE,
    ENABLE,
    SHOW,
    SHOW_LIST
}
