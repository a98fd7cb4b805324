/*
 * Numeric count value that also records a datasource item primary key, "" by default, which is
 * carried over when cloned.
 */
package com.solrafen.norranex.values;

public class SCountValue extends SNumericValue {
    private static final long serialVersionUID = 2097149342631014344L;

    private String dsItemPrimaryKey = "";

    @Override
    public SCountValue clone(String controlId) {
        SCountValue clone = new SCountValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    protected final void copyTo(SCountValue clone) {
        super.copyTo(clone);
        // Runs after the numeric copy, so the clone gets both the parent state and the key.
        clone.dsItemPrimaryKey = dsItemPrimaryKey;
    }

    public void setDSItemPrimaryKey(String primaryKey) {
        this.dsItemPrimaryKey = primaryKey;
    }

    public String getDsItemPrimaryKey() {
        return dsItemPrimaryKey;
    }

}
