/*
 * Pairs a formula string with a target field id as a plain bean; unlike DataMapping it is not
 * Serializable.
 */
package com.solrafen.norranex.config.controls;

/**
 * Mapping of a tracking button: the formula's result is stored in the data source field.
 */
public class TrackingDataMapping {
    /**
     * Both are null until set.
     */
    private String formula;
    private String fieldId;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
