/*
 * Adds a submit flag and a target field id to the inherited input-to-field pair.
 */
package com.solrafen.norranex.config.controls;

/**
 * Mapping of a table selection: the chosen row's field fills the input, and may also be submitted
 * to another field.
 */
public class TableSelectionDataMapping extends DataMapping {

    /**
     * Each Serializable class has its own serialVersionUID, so this one is fixed separately from
     * DataMapping's.
     */
    private static final long serialVersionUID = 1L;

    private boolean submit;
    private String submitFieldId;

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getSubmitFieldId() {
        return submitFieldId;
    }

    public void setSubmitFieldId(String submitFieldId) {
        this.submitFieldId = submitFieldId;
    }
}
