/*
 * Holds the settings of a text entry control. The no-argument constructor keeps the field
 * defaults. The two-argument constructor passes the control's JSON object to the superclass and
 * then to parseFromJson. Each JSON key overrides its field only when present, so absent keys keep
 * the initial values. Placeholder, data type, default value, scrollable, field id and payment
 * field type can also be changed later through setters.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValueByFormula;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValueByFormula {
    private boolean autoExtension;
    private boolean scrollable;
    private boolean isShowSpeechToText;
    /**
     * Null unless the JSON had an inputTheme key.
     */
    private String inputThemeName;
    private DataType dataType = DataType.TEXT;
    private String defaultValue = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private boolean sendDataCopy = false;
    private int maxValue = 0;
    private int maxHeight = 0;
    private String paymentFieldType = "_dontuse_";
    /**
     * Null unless the JSON had an instructions key.
     */
    private Instructions instructions = null;

    public TextInput() {
        super();
        this.autoExtension = false;
    }

    public TextInput(NorranexButton buttonConfig, JsonObject buttonJson) {
        super(buttonConfig, buttonJson);
        this.autoExtension = false;
        // Parsing runs after the superclass constructor has handled the same JSON; autoExtension
        // is set false first, so a missing heightAutoExtension key leaves it off.
        parseFromJson(buttonJson);
    }

    private void parseFromJson(JsonObject ctrlObj) {
        JsonElement dataTypeElem = ctrlObj.get("dataType");
        if (dataTypeElem != null) {
            dataType = DataType.resolveType(dataTypeElem.getAsString());
        }
        
        JsonElement defaultElem = ctrlObj.get("default");
        if (defaultElem != null) {
            defaultValue = defaultElem.getAsString();
        }
        

        // Flag keys are read as strings and only the exact text "1" counts as true, so "0", "true"
        // or "yes" all give false.
        if (ctrlObj.get("sendDataCopy") != null) {
            sendDataCopy = "1".equals(ctrlObj.get("sendDataCopy").getAsString());
        }
        // The JSON key maxLength is stored in maxValue and returned by getMaxValue.
        if (ctrlObj.has("maxLength")) {
            maxValue = ctrlObj.get("maxLength").getAsInt();
        }
        if(ctrlObj.has("instructions")) {
            this.instructions = Instructions.fromJson(ctrlObj.get("instructions").getAsJsonObject());
        }

        if (ctrlObj.has("heightAutoExtension")) {
            autoExtension = "1".equals(ctrlObj.get("heightAutoExtension").getAsString());
        }

        // inputMaxHeight is read only when heightAutoExtension was "1", so this check must stay
        // after the one above; otherwise maxHeight stays 0.
        if (autoExtension && ctrlObj.has("inputMaxHeight")) {
            maxHeight = ctrlObj.get("inputMaxHeight").getAsInt();
        }

        if (ctrlObj.has("inputTheme")) {
            inputThemeName = ctrlObj.get("inputTheme").getAsString();
        }

        if (ctrlObj.has("speechToText")) {
            isShowSpeechToText = "1".equals(ctrlObj.get("speechToText").getAsString());
        }

        // Replaces the "_dontuse_" default with whatever PaymentField.parseFromJson returns for
        // this object.
        setPaymentFieldType(PaymentField.parseFromJson(ctrlObj));
    }

    public boolean getAutoExtension() {
        return autoExtension;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }


    public int getMaxValue() {
        return maxValue;
    }


    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    public boolean isShowSpeechToText() {
        return isShowSpeechToText;
    }
}
