/*
 * Holds an uploaded data file as an image-file value, plus a per-field mapping of values for the
 * upload control's datasource and the document and add types. setFormulasFields looks up each
 * field's type in the application config so that date fields are stored in UTC. clone copies every
 * field into a new instance under a new control id and gives the copy its own mapping map.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.HashMap;

public class SDataUploadValue extends SImageValue {
    private static final long serialVersionUID = 7966963087368998446L;

    private String loadedPath;
    /**
     * Keyed by datasource field id. It starts empty so setFormulasFields can put into it without a
     * null check.
     */
    private HashMap<String, String> fieldsMapping = new HashMap<>();
    private FileUploadInput.DocumentType documentType;
    private FileUploadInput.AddType addType;

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    public HashMap<String, String> getFieldsMapping() {
        return fieldsMapping;
    }

    /**
     * Needs this value's control id to name a FileUploadInput in the config whose datasource
     * defines fieldKey. A later call with the same key replaces the earlier entry.
     */
    public void setFormulasFields(String fieldKey, String value) {
        FileUploadInput input = (FileUploadInput) NorranexApplication.getConfig().getControlById(getControlId());
        String fieldType = NorranexApplication.getConfig().getDataSourceById(input.getDatasourceId())
                .getFieldById(fieldKey).getFieldType();
        String fValue = value;
        // Only date-typed fields are rewritten; values of any other type are stored as passed.
        if (DateTimeUtils.isDateDataField(fieldType)) {
            fValue = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, value);
        }
        fieldsMapping.put(fieldKey, fValue);
    }

    public SDataUploadValue() {
    }

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    public static SDataUploadValue createEmpty() {
        SDataUploadValue sDataUploadValue = new SDataUploadValue();
        sDataUploadValue.setEmpty(true);
        return sDataUploadValue;
    }

    @Override
    public SDataUploadValue clone(String defaultControlId) {
        SDataUploadValue result = new SDataUploadValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    protected final void copyTo(SDataUploadValue clone) {
        super.copyTo(clone);
        clone.loadedPath = loadedPath;
        clone.addType = addType;
        clone.documentType = documentType;
        // The mapping is copied into a new map, so later puts on the clone leave the original
        // untouched. When the source map is null, the clone keeps its own empty map.
        if (fieldsMapping != null) {
            clone.fieldsMapping = new HashMap<>();
            clone.fieldsMapping.putAll(fieldsMapping);
        }
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(FileUploadInput.DocumentType value) {
        this.documentType = value;
    }

    public FileUploadInput.AddType getAddType() {
        return addType;
    }

    public void setAddType(FileUploadInput.AddType addType) {
        this.addType = addType;
    }

}
