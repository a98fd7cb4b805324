/*
 * Routes the outcome of a finished calculation to one of six optional listeners, chosen by the
 * calculation's goal. Callers register listeners through package-private setters, and
 * notifyValueRecalculated then switches on the goal. Value, default-value and item-list goals pass
 * the raw SValue through. Enable, show and show-list goals first convert the value's text into a
 * Boolean with FormulasUtils.getBooleanFormulaResult. A listener left unset is skipped silently,
 * and a null boolean result is dropped without a call.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.values.SValue;

public class ResultHandler {
    /**
     * Each slot holds at most one listener. A later setter call replaces the earlier listener, and
     * setting null turns off notifications for that goal.
     */
    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;
    private OnShowListRecalculatedListener showListRecalculatedListener;

    void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
        this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
    }

    void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    void setShowListRecalculatedListener(OnShowListRecalculatedListener showListRecalculatedListener) {
        this.showListRecalculatedListener = showListRecalculatedListener;
    }

    /**
     * Sends value to the listener that matches the calculation's goal; a goal outside the six
     * cases falls through with no call. For the boolean goals, value is dereferenced whenever the
     * listener is set, so it must be non-null there. The value and default-value goals pass it on
     * as given.
     */
    void notifyValueRecalculated(Calculation calculation, SValue value) {
        String controlId = calculation.getControlId();
        Formula formula = calculation.getFormula();
        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ITEM_LIST_VALUE:
                if (itemListValueRecalculatedListener != null) {
                    // The item-list listener is the only one that also receives the formula's text
                    // alongside the value.
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    // When the conversion returns null, the enable listener is not called at all,
                    // so its last known state stays in force.
                    Boolean result = FormulasUtils.getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        enableRecalculatedListener.enableRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    Boolean result = FormulasUtils.getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        showRecalculatedListener.showRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW_LIST:
                if (showListRecalculatedListener != null) {
                    Boolean result = FormulasUtils.getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        // Show-list is the only goal that forwards calculation.getChildId() in
                        // addition to the control id.
                        showListRecalculatedListener.showListRecalculated(controlId, calculation.getChildId(), result);
                    }
                }
                break;
        }
    }

    /**
     * One listener contract per goal; controlId is always the id taken from the Calculation that
     * produced the result.
     */
    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, SValue value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, SValue value);
    }

    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String formula, SValue value);
    }

    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean enable);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean show);
    }

    public interface OnShowListRecalculatedListener {
        void showListRecalculated(String controlId, String childId, boolean showList);
    }
}
