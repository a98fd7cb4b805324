/*
 * Describes how one PDF form field maps to a data-source field. fromJson reads the PDF field id,
 * the data-source field id and type, a fill-from-data-source flag, the PDF control type translated
 * by fromControlType, and optional sub-fields. A mapping whose data-source field id equals the
 * don't-use marker reports dontUse, which PdfFormControl uses to skip it.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;

import java.util.ArrayList;

public class PdfFormDataMapping extends DataMapping {

    private static final long serialVersionUID = -5571844160527165642L;

    private boolean fillFromDs;
    private FieldType pdfFieldType;
    private String fieldType;

    private ArrayList<SubField> subFields = new ArrayList<>();

    public static PdfFormDataMapping fromJson(JsonObject dataMappingObj) {
        PdfFormDataMapping obj = new PdfFormDataMapping();

        // pdfField, dsField, dsFieldType, fillFromDs and ctrlType are all required; a missing key
        // makes get return null and the call throw.
        obj.setInputFieldId(dataMappingObj.get("pdfField").getAsString());
        obj.setFieldId(dataMappingObj.get("dsField").getAsString());
        obj.setFieldType(dataMappingObj.get("dsFieldType").getAsString());
        // Only the string "1" sets the flag; "0", "true" or any other value leaves it false.
        obj.setFillFromDs("1".equals(dataMappingObj.get("fillFromDs").getAsString()));
        obj.setPdfFieldType(fromControlType(dataMappingObj.get("ctrlType").getAsString()));

        // Sub-fields are optional, and without the key the list stays empty rather than null.
        if (dataMappingObj.has("subFields")) {
            JsonArray subFields = dataMappingObj.get("subFields").getAsJsonArray();
            for (JsonElement subField : subFields) {
                obj.subFields.add(SubField.fromJson(subField.getAsJsonObject()));
            }
        }

        return obj;
    }

    public FieldType getPdfFieldType() {
        return pdfFieldType;
    }

    public void setPdfFieldType(FieldType pdfFieldType) {
        this.pdfFieldType = pdfFieldType;
    }

    public boolean isFillFromDs() {
        return fillFromDs;
    }

    public void setFillFromDs(boolean fillFromDs) {
        this.fillFromDs = fillFromDs;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean dontUse() {
        // Compares against a literal marker id, so a null field id gives false.
        return "_dontuse_".equals(getFieldId());
    }

    public ArrayList<SubField> getSubFields() {
        return subFields;
    }

    public void setSubFields(ArrayList<SubField> subFields) {
        this.subFields = subFields;
    }

    public static class SubField {
        private String dsFieldType;

        private String dsField;

        public String getDsField() {
            return dsField;
        }

        /**
         * Both dsFieldType and dsField are required keys of each sub-field object.
         */
        public static SubField fromJson(JsonObject obj) {
            SubField subField = new SubField();
            subField.dsFieldType = obj.get("dsFieldType").getAsString();
            subField.dsField = obj.get("dsField").getAsString();
            return subField;
        }
    }

    public static final String SIGNATURE_FIELD_ID = "signatureField";

    public static FieldType fromControlType(String controlType) {
        // textField and any unknown control type give TEXT; for example "drawPField" gives
        // SIGNATURE, while "sliderField" falls through to TEXT.
        FieldType result = FieldType.TEXT;
        switch (controlType) {
            case "radioInput":
                result = FieldType.RADIO;
                break;
            case "checkBoxField":
                result = FieldType.CHECKBOX;
                break;
            case "dropdownField":
                result = FieldType.DROPDOWN;
                break;
            case "imageEField":
                result = FieldType.IMAGE;
                break;
            case "mapPField":
                result = FieldType.MAP_IMAGE;
                break;
            case "drawPField":
                result = FieldType.SIGNATURE;
                break;
            case "dateTimePField":
                result = FieldType.TEXT_DATE;
                break;
            case "audioPField":
                result = FieldType.AUDIO;
                break;
            case "textField":
                result = FieldType.TEXT;
                break;
        }
        return result;
    }

}
