/*
 * Base value of a form control, holding a control id and a text value. It also carries enabled,
 * visible and default flags, an empty flag, a key and a link to the parent form value. toJson
 * writes the control id and then calls addValueFieldToJSON, which subclasses override to write
 * their own "value" shape. The Jackson annotations tag each serialized object with a jsonType name
 * so the listed subclasses are read back as their own type. Subclasses clone by creating their own
 * type, running copyTo and then setting the new control id.
 */
package com.solrafen.norranex.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each name listed here is the jsonType string written for that class, and reading needs the same
 * name to restore the right type.
 */
@JsonSubTypes({@JsonSubTypes.Type(value = SValue.class, name = "SValue"),
        @JsonSubTypes.Type(value = SAddressInputValue.class, name = "SAddressInputValue"),
        @JsonSubTypes.Type(value = SAudioValue.class, name = "SAudioValue"),
        @JsonSubTypes.Type(value = SBooleanValue.class, name = "SBooleanValue"),
        @JsonSubTypes.Type(value = SBusinessListValue.class, name = "SBusinessListValue"),
        @JsonSubTypes.Type(value = SBusinessValue.class, name = "SBusinessValue"),
        @JsonSubTypes.Type(value = SCalculatedFieldValue.class, name = "SCalculatedFieldValue"),
        @JsonSubTypes.Type(value = SCalendarValue.class, name = "SCalendarValue"),
        @JsonSubTypes.Type(value = SCardInputValue.class, name = "SCardInputValue"),
        @JsonSubTypes.Type(value = SChartValue.class, name = "SChartValue"),
        @JsonSubTypes.Type(value = SCodeValue.class, name = "SCodeValue"),
        @JsonSubTypes.Type(value = SCountValue.class, name = "SCountValue"),
        @JsonSubTypes.Type(value = SDataUploadValue.class, name = "SDataUploadValue"),
        @JsonSubTypes.Type(value = SDealValue.class, name = "SDealValue"),
        @JsonSubTypes.Type(value = SDocumentValue.class, name = "SDocumentValue"),
        @JsonSubTypes.Type(value = SFormValue.class, name = "SFormValue"),
        @JsonSubTypes.Type(value = SImageValue.class, name = "SImageValue"),
        @JsonSubTypes.Type(value = SListCategoriesValue.class, name = "SListCategoriesValue"),
        @JsonSubTypes.Type(value = SListValue.class, name = "SListValue"),
        @JsonSubTypes.Type(value = SLocationListValue.class, name = "SLocationListValue"),
        @JsonSubTypes.Type(value = SLocationValue.class, name = "SLocationValue"),
        @JsonSubTypes.Type(value = SNumericValue.class, name = "SNumericValue"),
        @JsonSubTypes.Type(value = SOfflineDataPreloadValue.class, name = "SOfflineDataPreloadValue"),
        @JsonSubTypes.Type(value = SPdfButtonValue.class, name = "SPdfButtonValue"),
        @JsonSubTypes.Type(value = SPdfFormValue.class, name = "SPdfFormValue"),
        @JsonSubTypes.Type(value = SPhotoSetValue.class, name = "SPhotoSetValue"),
        @JsonSubTypes.Type(value = SQuestionsValue.class, name = "SQuestionsValue"),
        @JsonSubTypes.Type(value = SRSSItemValue.class, name = "SRSSItemValue"),
        @JsonSubTypes.Type(value = SRadioInputValue.class, name = "SRadioInputValue"),
        @JsonSubTypes.Type(value = SResponseValue.class, name = "SResponseValue"),
        @JsonSubTypes.Type(value = SScannerDetailValue.class, name = "SScannerDetailValue"),
        @JsonSubTypes.Type(value = STableInputValue.class, name = "STableInputValue"),
        @JsonSubTypes.Type(value = STableSelectionButtonValue.class, name = "STableSelectionButtonValue"),
        @JsonSubTypes.Type(value = STableSelectionValue.class, name = "STableSelectionValue"),
        @JsonSubTypes.Type(value = SVideoValue.class, name = "SVideoValue"),
        @JsonSubTypes.Type(value = SWebViewValue.class, name = "SWebViewValue"),
})
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY, property = "jsonType")
public class SValue implements Serializable {
    private String controlId;
    private boolean empty;
    private boolean isEnabled = true;
    private boolean isVisible = true;
    // Boxed so it can be null, meaning not set, besides true and false.
    private Boolean isDefault;
    private String textValue;
    private String key;
    // Left out of Jackson output; it is not transient, so Java serialization still writes it.
    @JsonIgnore
    private SFormValue parentValue;

    private static final long serialVersionUID = -1700079178338613035L;

    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", getTextValue() != null ? getTextValue() : "");
    }

    public SValue() {
        super();
        // Both constructors start textValue as "", while the no-argument form leaves controlId
        // null.
        setTextValue("");
    }

    public SValue(String aControlID) {
        super();
        controlId = aControlID;
        setTextValue("");
    }

    // This is final, so subclasses add an overload taking their own type that calls this first.
    // key and parentValue are not copied, so a copy starts with no key and no parent.
    public final void copyTo(SValue newInstance) {
        newInstance.controlId = controlId;
        newInstance.empty = empty;

        newInstance.isEnabled = this.isEnabled;
        newInstance.isVisible = this.isVisible;
        newInstance.isDefault = this.isDefault;
        newInstance.textValue = this.textValue;
    }

    public String getTextValue() {
        // Never returns null: an unset text reads as "".
        return textValue == null ? "" : textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    @Override
    public String toString() {
        return getTextValue();
    }

    // This always builds a plain SValue; subclasses override it so the copy keeps their own type
    // and fields.
    public SValue clone(String newControlId) {
        SValue newInstance = new SValue();
        copyTo(newInstance);
        newInstance.setControlId(newControlId);
        return newInstance;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("controlId", getControlId());
        // The control id is already in the object, so subclasses add only their own fields here.
        addValueFieldToJSON(jsonObject);
        return jsonObject;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an SValue never equals a subclass instance that has
        // the same id and text.
        if (o == null || getClass() != o.getClass()) return false;

        SValue sValue = (SValue) o;

        if (controlId != null ? !controlId.equals(sValue.controlId) : sValue.controlId != null)
            return false;
        // This compares the raw field, so null and "" differ here even though getTextValue returns
        // "" for both.
        if (textValue != null ? !textValue.equals(sValue.textValue) : sValue.textValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects get equal hash codes.
        int result = controlId != null ? controlId.hashCode() : 0;
        result = 31 * result + (textValue != null ? textValue.hashCode() : 0);
        return result;
    }

    public boolean isEmpty() {
        // Reflects only the flag set by setEmpty or createEmpty; table values override this to
        // check their rows instead.
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public static SValue createEmpty(){
        SValue sValue = new SValue();
        sValue.setEmpty(true);
        return sValue;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public SFormValue getParentValue() {
        return parentValue;
    }

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }
}
