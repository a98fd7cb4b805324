/*
 * Parses a calculated field from its JSON and keeps the settings used to show it: formula, result
 * type, target field, visibility, frame, alignment, placeholder, theme, font and payment field
 * type. parseFromJson runs once, from the JSON constructor. Every key it reads is optional except
 * "controlType", and a missing key leaves the field at the default from its declaration. The other
 * two constructors skip parsing, so those objects keep all the defaults.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.parsers.ColorParser;

/**
 * Read-only field whose value is computed from a formula over the other inputs of its form. The
 * control type names the result type: "NumberCalculatedField", "DatetimeCalculatedField" (with
 * its "format") or "TextCalculatedField".
 */
public class CalculatedField extends FormInput implements HasFieldId, HasPaymentField {
    private String formula = "";
    private DataType typeCalculatedField = DataType.TEXT;
    private FieldId fieldId = FieldId.EMPTY;
    private boolean recalculateOnSubmit;
    private boolean visible = true;
    private boolean showFrame = true;
    private Alignment alignment = Alignment.LEFT;
    private String placeHolder = "";
    private String inputThemeName;
    private double fontSize;
    private Integer fontColor;
    private String paymentFieldType = PaymentField.CUSTOM;

    public CalculatedField() {
    }

    /**
     * A field that only carries an id, for results computed outside a form.
     */
    public CalculatedField(String controlId) {
        // Leaves every other setting at its declared default, such as the TEXT type and an empty
        // formula.
        setControlId(controlId);
    }

    public CalculatedField(NorranexButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        // Any type other than the two named below, including an unknown one, gives a TEXT result.
        String controlType = json.get("controlType").getAsString();
        if ("NumberCalculatedField".equals(controlType)) {
            typeCalculatedField = DataType.NUMBER;
        } else if ("DatetimeCalculatedField".equals(controlType)) {
            // A date/time field without a "format" shows date and time.
            JsonElement format = json.get("format");
            // When a format is present, the type comes from DataType.resolveType, so the format
            // text decides the result type.
            typeCalculatedField = format != null ? DataType.resolveType(format.getAsString()) : DataType.DATETIME;
        } else {
            typeCalculatedField = DataType.TEXT;
        }
        if (json.has("formula")) {
            formula = json.get("formula").getAsString();
        }
        if (json.has("fieldId")) {
            fieldId = FieldId.parseFromJson(json.get("fieldId"));
        }
        if (json.has("recalculateOnSubmit")) {
            // Any number other than 1, for example 0 or 2, leaves recalculateOnSubmit false.
            recalculateOnSubmit = json.get("recalculateOnSubmit").getAsInt() == 1;
        }
        // Visible and framed unless the config says 0.
        if (json.has("isVisible")) {
            // Only 1 keeps it on: a value of 2 hides the field just as 0 does, and the same holds
            // for showFrame below.
            visible = json.get("isVisible").getAsInt() == 1;
        }
        if (json.has("showFrame")) {
            showFrame = json.get("showFrame").getAsInt() == 1;
        }
        if (json.has("textAlignment")) {
            alignment = Alignment.fromString(json.get("textAlignment").getAsString());
        }
        if (json.has("placeHolder")) {
            placeHolder = json.get("placeHolder").getAsString();
        }
        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }
        if (json.has("fontSize")) {
            // Stays 0.0 when the key is absent.
            fontSize = json.get("fontSize").getAsDouble();
        }
        JsonElement colorJson = json.get("color");
        // A "color" that is absent or not a JSON object, for example a plain string, leaves
        // fontColor null.
        if (colorJson != null && colorJson.isJsonObject()) {
            fontColor = ColorParser.jsonToColor(colorJson.getAsJsonObject());
        }
        // Always replaces the CUSTOM default with whatever PaymentField.parseFromJson returns for
        // this JSON.
        paymentFieldType = PaymentField.parseFromJson(json);
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * The type of the computed value.
     */
    public DataType getFieldType() {
        return typeCalculatedField;
    }

    public void setTypeCalculatedField(DataType typeCalculatedField) {
        this.typeCalculatedField = typeCalculatedField;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isRecalculateOnSubmit() {
        return recalculateOnSubmit;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * Null when the config gives no colour.
     */
    public Integer getFontColor() {
        return fontColor;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public enum Alignment {
        LEFT, RIGHT, CENTER;

        /**
         * "right" and "center" in any case; anything else is LEFT.
         */
        static Alignment fromString(String value) {
            // equalsIgnoreCase is false for null, so a null value also falls through to LEFT. For
            // example, "CENTER" gives CENTER and "justify" gives LEFT.
            if ("right".equalsIgnoreCase(value)) {
                return RIGHT;
            } else if ("center".equalsIgnoreCase(value)) {
                return CENTER;
            }
            return LEFT;
        }
    }
}
