/*
 * Holds one sort setting: a field id, a direction string defaulting to "ASC" and a checked flag,
 * with value equality over all three.
 */
package com.solrafen.norranex.database;

import java.io.Serializable;

public class SortOption implements Serializable {

    private static final long serialVersionUID = -3221777579881878720L;
    public static final String ASC_SORT_TYPE = "ASC";
    public static final String DESC_SORT_TYPE = "DESC";

    private String fieldId;
    /**
     * The setter accepts any string, so values other than the two constants are kept as given.
     */
    private String sortType = ASC_SORT_TYPE;
    private boolean checked = false;

    public SortOption() {
    }

    /**
     * Copy constructor.
     *
     * @param so instance to copy values from
     */
    public SortOption(SortOption so) {
        fieldId = so.getFieldId();
        sortType = so.getSortType();
        checked = so.isChecked();
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Compares the same three fields that hashCode combines, so equal options always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortOption that = (SortOption) o;

        if (checked != that.checked) return false;
        if (fieldId != null ? !fieldId.equals(that.fieldId) : that.fieldId != null) return false;
        return sortType != null ? sortType.equals(that.sortType) : that.sortType == null;

    }

    @Override
    public int hashCode() {
        // Worked case: null fieldId, null sortType and checked true give 0, then 31*0+0 = 0, then
        // 31*0+1 = 1.
        int result = fieldId != null ? fieldId.hashCode() : 0;
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }
}
