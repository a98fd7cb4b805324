/*
 * Configuration of a radio-button group input that exposes a field id and a data type. The JSON
 * constructor reads only the web parameter name and the data type, so the field id must be
 * supplied through setFieldId.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class RadioGroup extends FormInput implements HasFieldId{

    private FieldId fieldId = FieldId.EMPTY;
    /**
     * Stays TEXT unless the JSON carries dataType, which DataType.resolveType converts.
     */
    private DataType dataType = DataType.TEXT;
    private String webParamName;

    public RadioGroup() {
        super();
    }

    public RadioGroup(NorranexButton button, JsonObject obj, Config mConfig) {
        super(button);
        parseFromJson(obj, mConfig);
    }

    private void parseFromJson(JsonObject json, Config config) {
        // Absent keys are skipped, which leaves webParamName null and dataType at TEXT.
        JsonElement webParamNameEl = json.get("webParamName");
        if (webParamNameEl != null) {
            webParamName = webParamNameEl.getAsString();
        }
        JsonElement dataType = json.get("dataType");
        if (dataType != null) {
            this.dataType = DataType.resolveType(dataType.getAsString());
        }
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public DataType getDataType() {
        return dataType;
    }
}
