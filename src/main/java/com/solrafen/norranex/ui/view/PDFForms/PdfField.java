/*
 * Describes one form field placed on a PDF page: its position and size, its type, its current,
 * default and on/off values, its dropdown options and extra key-value data. fromJson builds a
 * field from a JSON object and returns null when a required key is absent or malformed. toJson
 * writes the field in one of two shapes: a raw one carrying ids and change state, and another that
 * carries a predefined flag. clear and reset move the value back to empty, off or default and
 * update isChanged. set and the copy constructor let one instance take another's state.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class PdfField implements Serializable {
    public static final String ADDITIONAL_VALUE_LOCATION = "location";
    public static final String ADDITIONAL_VALUE_MAP_IMAGE = "map_image";

    private static final long serialVersionUID = -9085024575032293240L;

    public int page;
    public int left;
    public int top;
    public int width;
    public int height;
    public int fieldId;
    public String value;
    /**
     * The values a checkbox or radio field holds when on and off; clear and reset fall back to
     * disableValue for those types.
     */
    public String enableValue;
    public String disableValue;
    /**
     * Keyed extras, such as entries under the two key constants above; stays null unless JSON
     * supplies it.
     */
    public Map<String, String> additionalValues;
    public FieldType itemType;
    public boolean isUserField;
    public boolean isInEditMode;
    public boolean canEditPositionAndSize;
    /**
     * Null means not given; toJson writes it only when it is non-null.
     */
    public Boolean isMultiline = null;
    /**
     * Stays -1 unless JSON supplies maxLength; toJson never writes it.
     */
    public int maxLength = -1;
    public String name;
    public String defaultValue;
    public boolean isChanged;
    public List<Option> options;
    /**
     * Null unless JSON supplies it; a fractional size such as 11.5 is truncated to 11 when parsed.
     */
    public Integer fontSize =null;
    public boolean isValid = true;

    public PdfField() {
    }

    /**
     * Gives the same result as calling set on a fresh instance.
     */
    public PdfField(PdfField field) {
        set(field);
    }

    /**
     * Takes every property of the given field, so a field that others hold follows a newer state.
     */
    public void set(PdfField field) {
        this.page = field.page;
        this.left = field.left;
        this.top = field.top;
        this.width = field.width;
        this.height = field.height;
        this.fieldId = field.fieldId;
        this.value = field.value;
        this.enableValue = field.enableValue;
        this.disableValue = field.disableValue;
        this.additionalValues = field.additionalValues;
        this.itemType = field.itemType;
        this.isUserField = field.isUserField;
        this.isInEditMode = field.isInEditMode;
        this.canEditPositionAndSize = field.canEditPositionAndSize;
        this.isMultiline = field.isMultiline;
        this.maxLength = field.maxLength;
        this.name = field.name;
        this.defaultValue = field.defaultValue;
        this.isChanged = field.isChanged;
        // Options get new Option objects, so editing a copy's option titles leaves the source
        // untouched, while additionalValues ends up as the same map object as the source's.
        this.options = null;
        if(field.options != null) {
            this.options = new ArrayList<>();
            for(Option option : field.options) {
                this.options.add(new Option(option));
            }
        }
        this.fontSize = field.fontSize;
        this.isValid = field.isValid;
    }

    /**
     * Parses the text first; malformed text, or text that is not an object, throws here, outside
     * the catch in the overload below.
     */
    public static PdfField fromJson(String json) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        return fromJson(element.getAsJsonObject());
    }

    public static PdfField fromJson(JsonObject jsonObject) {
        // Required keys are fieldId, type, left, top, width, height, isUserField, isInEditMode and
        // canEdit. A missing key makes get return null and the next call throw, which the catch
        // turns into a null result.
        try {
            PdfField field = new PdfField();

            field.fieldId = jsonObject.get("fieldId").getAsInt();
            // A missing subtype is passed on as an empty string.
            field.itemType = FieldType.fromString(jsonObject.get("type").getAsString(),
                    jsonObject.has("subtype") ? jsonObject.get("subtype").getAsString() : "");
            field.left = jsonObject.get("left").getAsInt();
            field.top = jsonObject.get("top").getAsInt();
            field.width = jsonObject.get("width").getAsInt();
            field.height = jsonObject.get("height").getAsInt();
            if (jsonObject.has("page")) {
                field.page = jsonObject.get("page").getAsInt();
            }
            // An absent key and a JSON null both leave value null.
            field.value = jsonObject.has("value") && !jsonObject.get("value").isJsonNull()
                    ? jsonObject.get("value").getAsString() : null;
            field.isUserField = jsonObject.get("isUserField").getAsBoolean();
            field.isInEditMode = jsonObject.get("isInEditMode").getAsBoolean();
            field.canEditPositionAndSize = jsonObject.get("canEdit").getAsBoolean();

            if (jsonObject.has("isMultiline")) {
                field.isMultiline = jsonObject.get("isMultiline").getAsBoolean();
            }
			
			if (jsonObject.has("maxLength")) {
                field.maxLength = jsonObject.get("maxLength").getAsInt();
            }

            if (jsonObject.has("fontSize")) {
                field.fontSize = (int) jsonObject.get("fontSize").getAsDouble();
            }

            // An options key whose value is not an array gives an empty list rather than null; an
            // entry without a title or value gets an empty string for it.
            if(jsonObject.has("options")) {
                field.options = new ArrayList<>();
                if(jsonObject.get("options").isJsonArray()) {
                    JsonArray array = jsonObject.get("options").getAsJsonArray();
                    for (int optionIndex = 0; optionIndex < array.size(); optionIndex++) {
                        JsonObject optionObject = array.get(optionIndex).getAsJsonObject();
                        String title = optionObject.has("title") ? optionObject.get("title").getAsString() : "";
                        String value = optionObject.has("value") ? optionObject.get("value").getAsString() : "";
                        field.options.add(new Option(title, value));
                    }
                }
            }
            if(jsonObject.has("name")) {
                field.name = jsonObject.get("name").getAsString();
            }

            // disableValue is read only together with enableValue and must then be present, or
            // parsing fails.
            if(jsonObject.has("enableValue")) {
                field.enableValue = jsonObject.get("enableValue").getAsString();
                field.disableValue = jsonObject.get("disableValue").getAsString();
            }
            if(jsonObject.has("isValid")) {
                field.isValid = jsonObject.get("isValid").getAsBoolean();
            }
            if(jsonObject.has("defaultValue") && !jsonObject.get("defaultValue").isJsonNull()) {
                field.defaultValue = jsonObject.get("defaultValue").getAsString();
            }
            if(jsonObject.has("isChanged")) {
                field.isChanged = jsonObject.get("isChanged").getAsBoolean();
            }
            // Each entry's value is read as a string, so an object or array value makes the whole
            // parse fail.
            if(jsonObject.has("additionalValues")) {
                if(field.additionalValues == null) {
                    field.additionalValues = new HashMap<>();
                } else {
                    field.additionalValues.clear();
                }
                JsonObject additionalValuesJson = jsonObject.getAsJsonObject("additionalValues");
                for(Map.Entry<String, JsonElement> entry : additionalValuesJson.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().getAsString();
                    field.additionalValues.put(key, value);
                }
            }

            return field;
        } catch (Exception ex) {
            // Logs the offending JSON along with the error; callers must handle the null return.
            Timber.e(ex, "Error while parsing " + jsonObject + ". " + ex.getMessage());
        }
        return null;
    }

    /**
     * With rawConverting true it writes isUserField, fieldId, defaultValue, isChanged, subtype
     * even when blank, and the key isMultiline; with false it writes a predefined flag and the key
     * multiline instead.
     */
    public JsonElement toJson(boolean rawConverting) {
        JsonObject result = new JsonObject();
        if(rawConverting) {
            result.addProperty("isUserField", this.isUserField);
        } else {
            // predefined is the inverse of isUserField, except that signature, image and map image
            // fields are always written as not predefined. For example, a text field with
            // isUserField false gives true, while an image field with the same flag gives false.
            boolean predefined = ((FieldType.SIGNATURE != this.itemType)
                    && (FieldType.IMAGE != this.itemType)
                    && (FieldType.MAP_IMAGE != this.itemType) ? !isUserField : false);

            result.addProperty("predefined", predefined);
        }
        result.addProperty("value", value);
        // itemType must be set, since its value and subtype are read here.
        result.addProperty("type", itemType.value);
        if(rawConverting || StringUtils.isNotBlank(itemType.subtype)) {
            result.addProperty("subtype", itemType.subtype);
        }
        if(rawConverting) {
            result.addProperty("fieldId", this.fieldId);
            result.addProperty("defaultValue", defaultValue);
            result.addProperty("isChanged", isChanged);
        }
        result.addProperty("page", this.page);
        result.addProperty("left", left);
        result.addProperty("top", top);
        result.addProperty("width", width);
        result.addProperty("height", height);
        // name and enableValue are left out when blank; disableValue, maxLength, isValid and
        // additionalValues are not written in either shape.
        if(StringUtils.isNotBlank(name)) {
            result.addProperty("name", name);
        }
        if(StringUtils.isNotBlank(enableValue)) {
            result.addProperty("enableValue", enableValue);
        }
        if(fontSize != null) {
            result.addProperty("fontSize", fontSize);
        }
        if(isMultiline != null) {
            if (rawConverting) {
                result.addProperty("isMultiline", isMultiline);
            } else {
                result.addProperty("multiline", isMultiline);
            }
        }
        if(options != null) {
            JsonArray optionList = new JsonArray();
            for(Option option : options) {
                JsonObject optionJson = new JsonObject();
                optionJson.addProperty("title", option.title);
                optionJson.addProperty("value", option.value);
                optionList.add(optionJson);
            }
            result.add("options", optionList);
        }
        return result;
    }

    public JsonElement toJson() {
        return toJson(false);
    }

    /**
     * Empties the value, or sets it to the off value for checkbox and radio fields. It marks the
     * field changed only when a non-blank default exists: with default "Yes" the value becomes ""
     * and isChanged becomes true, while with no default isChanged becomes false.
     */
    public void clear() {
        if(itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
            value = disableValue;
        } else {
            value = "";
        }
        isChanged = StringUtils.isNotBlank(defaultValue);
    }

    /**
     * Restores the default when it is non-blank, otherwise the same empty or off value clear uses,
     * and always sets isChanged to false.
     */
    public void reset() {
        isChanged = false;
        if(StringUtils.isNotBlank(defaultValue)) {
            value = defaultValue;
        } else {
            if (itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
                value = disableValue;
            } else {
                value = "";
            }
        }
    }
}
