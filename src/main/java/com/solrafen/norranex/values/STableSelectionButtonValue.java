/*
 * Pairs the image value this class extends with an STableSelectionValue, kept as a separate object
 * with its own control id. Cloning gives the copy its own selection clone. Equality and hash
 * include the selection on top of the image value's.
 */
package com.solrafen.norranex.values;

/**
 * Value of a button that opens a table selection: the button's own image value plus the rows
 * chosen in the selection.
 */
public class STableSelectionButtonValue extends SImageValue {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, e.g. after the no-argument constructor; clone, equals and hashCode all handle
     * that.
     */
    private STableSelectionValue tableSelectionValue;

    public STableSelectionButtonValue() {
    }

    public STableSelectionButtonValue(STableSelectionValue tableSelectionValue) {
        this.tableSelectionValue = tableSelectionValue;
    }

    public STableSelectionValue getTableSelectionValue() {
        return tableSelectionValue;
    }

    public void setTableSelectionValue(STableSelectionValue tableSelectionValue) {
        this.tableSelectionValue = tableSelectionValue;
    }

    @Override
    public STableSelectionButtonValue clone(String controlId) {
        STableSelectionButtonValue clone = new STableSelectionButtonValue();
        copyTo(clone);
        // The selection keeps its own control id, the wrapped table's.
        if (tableSelectionValue != null) {
            clone.tableSelectionValue = tableSelectionValue.clone(tableSelectionValue.getControlId());
        }
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        STableSelectionButtonValue that = (STableSelectionButtonValue) o;

        // Two null selections are equal; a null and a non-null selection are not.
        return tableSelectionValue != null ? tableSelectionValue.equals(that.tableSelectionValue) : that.tableSelectionValue == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (tableSelectionValue != null ? tableSelectionValue.hashCode() : 0);
        return result;
    }
}
