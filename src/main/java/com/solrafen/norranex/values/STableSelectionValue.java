/*
 * Holds a table-selection control's rows as a list of SFormValue rows. The rows are paired by
 * position with a parallel list of integer item codes, alongside a where clause, field mappings
 * and a condition flag. The add, set and remove methods change both lists together, and
 * removeWithItemHashCode finds a row by its code. When SValue.toJson runs, it calls
 * addValueFieldToJSON here, which writes only the submitted, mapped cells of each row. clone and
 * copyTo give the copy its own lists but share the row objects and the mapping list.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.TableSelectionDataMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValue extends STableValueBase implements
        Serializable {

    private static final long serialVersionUID = -3726499222899218605L;

    /**
     * This overloads rather than overrides SValue.copyTo, which is final; super.copyTo copies the
     * common SValue fields first. ArrayList.clone is shallow, so the copy gets new lists holding
     * the same SFormValue rows, and fields is the same list object.
     */
    protected final void copyTo(STableSelectionValue newInstance) {
        super.copyTo(newInstance);
        newInstance.rows = (ArrayList<SFormValue>) rows.clone();
        newInstance.itemsHashCode = (ArrayList<Integer>) itemsHashCode.clone();
        newInstance.whereClouse = whereClouse;
        newInstance.fields = fields;
        newInstance.hasCondition = hasCondition;
    }

    /**
     * rows and itemsHashCode are parallel: every mutator below changes both at the same index, so
     * their sizes stay equal and position i in one belongs to position i in the other.
     */
    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();
    private ArrayList<Integer> itemsHashCode = new ArrayList<Integer>();
    private String whereClouse;
    private List<TableSelectionDataMapping> fields;
    private boolean hasCondition;

    public STableSelectionValue(String aControlId) {
        super(aControlId);
    }

    public STableSelectionValue() {
        super("");
    }

    /* (non-Javadoc)
     * @see com.solrafen.norranex.values.STableValueBase#clear()
     */
    @Override
    public void clear() {
        rows.clear();
        itemsHashCode.clear();
    }

    /* (non-Javadoc)
     * @see com.solrafen.norranex.values.STableValueBase#getRows()
     */
    @Override
    public List<SFormValue> getRows() {
        // Returns a shallow copy, so callers can add to or remove from the result without changing
        // the stored rows.
        return (ArrayList<SFormValue>) rows.clone();
    }

    public List<Integer> getItemsHashCodes() {
        return (ArrayList<Integer>) itemsHashCode.clone();
    }

    /* (non-Javadoc)
     * @see com.solrafen.norranex.values.STableValueBase#add(com.solrafen.norranex.values.SFormValue)
     */
    @Override
    public void add(SFormValue newRow) {
        // Rows added without a code get 0, so a later removeWithItemHashCode(0) finds the first
        // such row.
        add(newRow, 0);
    }

    public void add(SFormValue newRow, int itemHashCode) {
        rows.add(newRow);
        itemsHashCode.add(itemHashCode);
    }

    /* (non-Javadoc)
     * @see com.solrafen.norranex.values.STableValueBase#set(int, com.solrafen.norranex.values.SFormValue)
     */
    @Override
    public void set(int position, SFormValue newRow) {
        set(position, newRow, 0);
    }

    public void set(int position, SFormValue newRow, int itemHashCode) {
        rows.set(position, newRow);
        itemsHashCode.set(position, itemHashCode);
    }

    /* (non-Javadoc)
     * @see com.solrafen.norranex.values.STableValueBase#remove(int)
     */
    @Override
    public void remove(int position) {
        rows.remove(position);
        itemsHashCode.remove(position);
    }

    /**
     * Example: take a submitted mapping with fieldId "a" and inputFieldId "b". A cell with
     * controlId "a" is written as a clone renamed "b", and a cell already named "b" is written
     * unchanged. Cells that match no submitted mapping are dropped, and a cell that matches
     * several mappings is written once per match. Any exception, such as one from a null fields
     * list, replaces the whole output with an empty "values" array.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        try {
            JSONArray jsonArray = new JSONArray();
            for (SFormValue value : getRows()) {
                JSONObject rowObject = new JSONObject();
                JSONArray rowValues = new JSONArray();
                for (SValue subvalue : value.getValues()) {
                    for (TableSelectionDataMapping mapping : getFields()) {
                        if (!mapping.isSubmit()) continue;
                        if (mapping.getFieldId().equals(subvalue.getControlId())) {
                            rowValues.put(subvalue.clone(mapping.getInputFieldId()).toJson());
                        } else if (mapping.getInputFieldId().equals(subvalue.getControlId())) {
                            rowValues.put(subvalue.toJson());
                        }
                    }
                }
                rowObject.put("row", rowValues);
                jsonArray.put(rowObject);
            }

            jsonObject.put("values", jsonArray);
        } catch (Exception e) {
            jsonObject.put("values", new JSONArray());
        }
    }

    public void removeWithItemHashCode(int hashCode) {
        // The int is boxed, so indexOf searches by value. Only the first matching row is removed,
        // and an unknown code changes nothing.
        int index = itemsHashCode.indexOf(hashCode);

        if (index != -1) {
            // index is a primitive int here, so remove works by position and both lists lose the
            // entry at the same index.
            itemsHashCode.remove(index);
            rows.remove(index);
        }
    }

    @Override
    public STableSelectionValue clone(String newControlId) {
        STableSelectionValue newInstance = new STableSelectionValue();
        copyTo(newInstance);
        newInstance.setControlId(newControlId);
        return newInstance;
    }

    public String getWhereClouse() {
        return whereClouse;
    }

    public void setWhereClouse(String whereClouse) {
        this.whereClouse = whereClouse;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public void setFields(List<TableSelectionDataMapping> fields) {
        this.fields = fields;
    }

    public boolean hasCondition() {
        return hasCondition;
    }

    public void setHasCondition(boolean hasCondition) {
        this.hasCondition = hasCondition;
    }

}
