/*
 * A button that carries a list of field-and-formula pairs built from a JSON array, each pair
 * naming a field id and the formula stored for it.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectContactButton extends NorranexButton {

    /**
     * Null until setFieldsFromJsonArray runs, and each call replaces the whole list.
     */
    private List<FieldValue> fields;

    public SelectContactButton(NorranexButton button) {
        super(button);
    }

    public SelectContactButton() {
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    public void setFieldsFromJsonArray(JsonArray jsonArray) {
        this.fields = new ArrayList<>();
        for (JsonElement el : jsonArray) {

            // An entry that is not an object or lacks fieldId or formula throws inside the try; it
            // is logged as a warning and skipped, so the other entries still load.
            try {
                FieldValue field = new FieldValue();
                field.setFieldId(el.getAsJsonObject().get("fieldId").getAsString());
                field.setFormula(el.getAsJsonObject().get("formula").getAsString());
                fields.add(field);
            } catch (Exception e) {
                Timber.w(e.getMessage());
            }
        }
    }

    /**
     * Plain holder for one field id and its formula text.
     */
    public static class FieldValue {

        private String fieldId;
        private String formula;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }
}
