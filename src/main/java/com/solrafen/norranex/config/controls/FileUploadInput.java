/*
 * Configures a file upload input that maps fields of an uploaded document into a data source.
 * Parsing reads the target data source id, the document type, whether rows overwrite or append,
 * and a list of mappings from formula fields to data source field ids. Lookups go from a formula
 * field name to a mapped field id, then to that field's type in the global configuration's data
 * source, then to a DataType.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.List;

public class FileUploadInput extends FormInput {

    private AddType addType;
    private int datasourceId;
    private List<DataMapping> fieldsMappings;
    private DocumentType documentType;

    public FileUploadInput() {}

    public FileUploadInput(NorranexButton button,JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);
    }

    private void parseFromJson(JsonObject json, Config config) {

        // Stays 0 when absent.
        if (json.get("dataSourceId") != null) {
            datasourceId = json.get("dataSourceId").getAsInt();
        }

        if (json.get("documentType") != null) {
            String documentTypeStr = json.get("documentType").getAsString();
            // Only the exact string "XLS" is recognized; any other value gives NOT_DEFINED, and a
            // missing key leaves documentType null.
            switch (documentTypeStr) {
                case "XLS":
                    documentType = DocumentType.XLS;
                    break;
                default:
                    documentType = DocumentType.NOT_DEFINED;
            }
        }

        JsonElement addTypeElement = json.get("addType");
        if (addTypeElement != null) {
            // Values other than "overwrite" or "append", and a missing key, leave addType null.
            switch(addTypeElement.getAsString()) {
                case "overwrite":
                    addType = AddType.OVERWRITE;
                    break;
                case "append":
                    addType = AddType.APPEND;
                    break;
            }
        }

        JsonElement fieldsMappingsElement = json.get("fieldsMapping");
        if (fieldsMappingsElement != null) {
            List<JsonObject> jsonDataMappings = new ArrayList<>();
            // Accepts either an array of mapping objects or one mapping object; any other JSON
            // value yields an empty list.
            if (fieldsMappingsElement.isJsonArray()) {
                JsonArray jsonDataMappingsArray = fieldsMappingsElement.getAsJsonArray();

                for (int index = 0; index < jsonDataMappingsArray.size(); index++) {
                    jsonDataMappings.add(jsonDataMappingsArray.get(index).getAsJsonObject());
                }
            } else if (fieldsMappingsElement.isJsonObject()) {
                jsonDataMappings.add(fieldsMappingsElement.getAsJsonObject());
            }
            fieldsMappings = parseFieldsMappings(jsonDataMappings, config);
        }
    }

    /**
     * Builds one DataMapping per object, in input order; a missing key leaves that side of the
     * mapping unset.
     */
    private List<DataMapping> parseFieldsMappings(List<JsonObject> jsonDataMappingsArray, Config config) {
        DataMapping fieldMapping;
        List<DataMapping> fieldsMappings = new ArrayList<>();

        for (JsonObject jsonMapping : jsonDataMappingsArray) {
            fieldMapping = new DataMapping();

            if (jsonMapping.get("formulaField") != null) {
                fieldMapping.setInputFieldId(jsonMapping.get("formulaField").getAsString());
            }
            if (jsonMapping.get("dataSourceField") != null) {
                String fieldId = jsonMapping.get("dataSourceField").getAsString();
                // Angle brackets are stripped, so "<price>" becomes "price".
                fieldMapping.setFieldId(fieldId.replace("<", "").replace(">", ""));
            }
            fieldsMappings.add(fieldMapping);
        }
        return fieldsMappings;
    }

    public AddType getAddType() {
        return addType;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }

    /**
     * Returns the field id of the first mapping whose input field equals formulaField, or "" for
     * an empty name or no match. Requires fieldsMappings to have been parsed.
     */
    public String getFieldIdByFormulaField(String formulaField) {
        if (formulaField.isEmpty()) {
            return "";
        }
        for (DataMapping mapping : getFieldsMappings()) {

            if (formulaField.equals(mapping.getInputFieldId())) {
                return mapping.getFieldId();
            }
        }
        return "";
    }

    public DataType getFieldDataType(String formulaField) {
        String fieldId = getFieldIdByFormulaField(formulaField);

        // An unmapped formula field yields null instead of a type.
        if (fieldId.isEmpty()) {
            return null;
        }
        return getDataTypeByFieldId(fieldId);
    }

    public DataType getDataTypeByFieldId(String fieldId) {
        if (fieldId.isEmpty()) {
            return null;
        }
        // The data source and the field must both exist in the global configuration for this
        // lookup.
        DataSource datasource = NorranexApplication.getConfig().getDataSourceById(datasourceId);
        return getDataTypeByFieldType(datasource.getFieldById(fieldId).getFieldType()) ;
    }

    private DataType getDataTypeByFieldType(String fieldType) {
        switch (fieldType) {
            case "numeric":
            // Location fields are typed as numbers, and "address" maps to EMAIL; unknown types
            // give null.
            case "location":
                return DataType.NUMBER;
            case "text":
                return DataType.TEXT;
            case "datetime":
                return DataType.DATETIME;
            case "date":
                return DataType.DATE;
            case "time":
                return DataType.TIME;
            case "boolean":
                return DataType.BOOLEAN;
            case "address":
                return DataType.EMAIL;
            default:
                return null;
        }
    }

    public enum DocumentType {
        XLS, NOT_DEFINED
    }

    public enum AddType {
        OVERWRITE, APPEND
    }
}
