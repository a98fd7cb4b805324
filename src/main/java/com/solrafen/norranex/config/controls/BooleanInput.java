/*
 * Builds a yes/no input from an existing button and its JSON object, and the superclass handles
 * the shared login and sign-up input part first. Parsing then picks the display type and reads
 * either labels or images for that type. It ends with the two values and the payment field type.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;

public class BooleanInput extends LoginSignUpInput implements HasFieldId, HasPaymentField {

    private String yesLabel = "";
    private String noLabel = "";
    private String yesValue = "";
    private String noValue = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String noImage = "";
    private String yesImage = "";
    /**
     * Starts as DEFAULT, and setType only ever assigns one of the two constants, so the switch in
     * parseFromJson always has a type to work with.
     */
    private BooleanInputType type = BooleanInputType.DEFAULT;
    private String paymentFieldType = "_dontuse_";

    public enum BooleanInputType {DEFAULT, CHECKBOX}

    public BooleanInput() {
    }

    public BooleanInput(NorranexButton ctrl, JsonObject ctrlObj) {
        super(ctrl, ctrlObj);
        parseFromJson(ctrlObj);
    }

    /**
     * booleanInputType is optional. yesLabel and noLabel are required for DEFAULT, yesImage and
     * noImage are required for CHECKBOX, and yesValue and noValue are required for both. A missing
     * required key throws NullPointerException.
     */
    private void parseFromJson(JsonObject ctrlObj) {
        final JsonElement inputTypeEl = ctrlObj.get("booleanInputType");
        if (inputTypeEl != null) {
            setType(inputTypeEl.getAsString());
        }
        switch (getType()) {
            case DEFAULT:
                setYesLabel(ctrlObj.get("yesLabel").getAsString());
                setNoLabel(ctrlObj.get("noLabel").getAsString());
                break;
            case CHECKBOX:
                setYesImage(ctrlObj.get("yesImage").getAsString());
                setNoImage(ctrlObj.get("noImage").getAsString());
                break;
        }
        setYesValue(ctrlObj.get("yesValue").getAsString());
        setNoValue(ctrlObj.get("noValue").getAsString());
        // Replaces the field's starting value with whatever PaymentField.parseFromJson returns for
        // this object.
        setPaymentFieldType(PaymentField.parseFromJson(ctrlObj));
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Matches exactly and case-sensitively, and any other string leaves the type as it was. For
     * example, "Checkbox" keeps DEFAULT, so parsing then expects yesLabel and noLabel.
     */
    public void setType(String type) {
        if (type.equals("default")) {
            this.type = BooleanInputType.DEFAULT;
        } else if (type.equals("checkbox")) {
            this.type = BooleanInputType.CHECKBOX;
        }
    }

    public BooleanInputType getType() {
        return type;
    }

    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String image) {
        this.noImage = image;
    }

    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String image) {
        this.yesImage = image;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }
}
