/*
 * Holds a table of rows, each a form value paired with an optional item hash that marks rows added
 * from a table selection. Rows added through add or set carry no hash, while
 * addRowFromTableSelection records one. That hash lets clearRowsFromTableSelection drop just those
 * rows and getTableSelectionHashCodes report them in row order. addValueFieldToJSON writes the
 * rows under "values", and toString returns that array as text.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class STableInputValue extends STableValueBase implements Serializable {
    private static final long serialVersionUID = -6764439511208259168L;

    /**
     * Positions in this list are the row indexes used by set and remove.
     */
    private ArrayList<TableRow> rowsValues = new ArrayList<>();

    public STableInputValue(String controlId) {
        super(controlId);
    }

    public STableInputValue() {
        this("");
    }

    public final void copyTo(STableInputValue targetTableValue) {
        super.copyTo(targetTableValue);
        // ArrayList.clone is shallow. The copy gets its own list but shares the TableRow objects,
        // and so the row form values, with the source.
        targetTableValue.rowsValues = (ArrayList<TableRow>) this.rowsValues.clone();
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (TableRow tableRow : rowsValues) {
            JSONObject object = new JSONObject();
            JSONArray localArray = new JSONArray();
            for (SValue value : tableRow.row.getValues()) {
                if (!value.isEmpty()) {
                    localArray.put(value.toJson());
                }
            }
            object.put("row", localArray);
            array.put(object);
        }
        json.put("values", array);
    }

    @Override
    public STableInputValue clone(String newControlId) {
        STableInputValue clone = new STableInputValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    @Override
    public List<SFormValue> getRows() {
        ArrayList<SFormValue> result = new ArrayList<>();
        for (TableRow tableRow : rowsValues) {
            result.add(tableRow.row);
        }
        return result;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = toJson();
            // Returns the text of the "values" entry from toJson's output. Any JSONException, such
            // as a missing key, is logged and gives "".
            return json.get("values").toString();
        } catch (JSONException e) {
            Timber.e(e.getMessage());
            return "";
        }
    }

    @Override
    public void clear() {
        // Removes rows of both kinds, whereas clearRowsFromTableSelection removes only selection
        // rows.
        rowsValues.clear();
    }

    @Override
    public void add(SFormValue newRow) {
        addNewRow(newRow, null);
    }

    @Override
    public void set(int index, SFormValue newRow) {
        // Replaces the row at the index and drops any selection hash it had. An out-of-range index
        // throws from ArrayList.set.
        rowsValues.set(index, new TableRow(newRow, null));
    }

    @Override
    public boolean isEmpty() {
        return rowsValues.isEmpty();
    }

    @Override
    public int size() {
        return rowsValues.size();
    }

    public ArrayList<Integer> getTableSelectionHashCodes() {
        ArrayList<Integer> result = new ArrayList<>();
        for (TableRow tableRow : rowsValues) {
            // Rows added without a selection contribute null, so the list stays parallel to
            // getRows. For rows A, B(17), C the result is [null, 17, null].
            result.add(tableRow.itemHashCode);
        }
        return result;
    }

    public List<TableRow> getTableRow(){
        // Returns the live list, so changes made through it change this value directly.
        return rowsValues;
    }

    /**
     * Remove all rows added from table selection
     */
    public void clearRowsFromTableSelection() {
        Iterator<TableRow> iterator = rowsValues.iterator();
        while (iterator.hasNext()) {
            TableRow tableRow = iterator.next();
            // A non-null hash is the only mark of a selection row, so rows A, B(17), C leave A and
            // C. Removing through the iterator avoids a ConcurrentModificationException.
            if (tableRow.itemHashCode != null) {
                iterator.remove();
            }
        }
    }

    public void addRowFromTableSelection(SFormValue row, int itemHashCode) {
        addNewRow(row, itemHashCode);
    }

    private void addNewRow(SFormValue row, Integer itemHashCode) {
        rowsValues.add(new TableRow(row, itemHashCode));
    }

    @Override
    public void remove(int i) {
        // The int overload removes by index and shifts the later rows down.
        this.rowsValues.remove(i);
    }

    public static class TableRow implements Serializable {
        private static final long serialVersionUID = 5826639958495391315L;

        public TableRow() {
        }

        private SFormValue row;
        /**
         * Null for rows added by hand; set for rows that come from a table selection.
         */
        public Integer itemHashCode;

        public TableRow(SFormValue row, Integer itemHashCode) {
            this.row = row;
            this.itemHashCode = itemHashCode;
        }

        public SFormValue getRow() {
            return row;
        }

        public void setRow(SFormValue row) {
            this.row = row;
        }

        public Integer getItemHashCode() {
            return itemHashCode;
        }

        public void setItemHashCode(Integer itemHashCode) {
            this.itemHashCode = itemHashCode;
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }
    }
}
