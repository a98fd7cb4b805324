/*
 * Pairs an input's id with a data source field id as a plain mutable bean;
 * TableSelectionDataMapping extends it with submit settings.
 */
package com.solrafen.norranex.config.controls;

import java.io.Serializable;

/**
 * Links an input of a form (or a formula field) to a data source field. The field id is kept
 * without angle brackets.
 */
public class DataMapping implements Serializable {

    /**
     * Fixed rather than computed, so Java serialization still reads streams written before a
     * recompile.
     */
    private static final long serialVersionUID = 1L;

    private String inputFieldId;
    private String fieldId;

    public String getInputFieldId() {
        return inputFieldId;
    }

    public void setInputFieldId(String inputFieldId) {
        this.inputFieldId = inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
