/*
 * Reads an address control's settings from a Gson object, on top of what the list-input base class
 * parses, and then tags its sub-controls with address field ids. parseFromJson copies each
 * optional key into a field, and a key that is absent keeps the field's starting value. It ends by
 * comparing every sub-control's id with the six stored ids for line one, line two, city, state,
 * country and zip. A sub-control that matches is given a fixed FieldId such as Line1 or Zip, so
 * the stored ids must be read before that matching runs.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

import java.util.List;

public class AddressInput extends AbstractListInput implements HasFieldId {

    /**
     * Placeholder and empty-list message come from the JSON keys placeHolder and emptyListMessage,
     * whose names differ from these field names.
     */
    private String placeholder = "";
    private String emptyMessage = "";

    /**
     * Ids of the sub-controls that hold each address part; setControlsDatasourceFields compares
     * them with each sub-control's own id.
     */
    private String lineOneCtrlId = "";
    private String lineTwoCtrlId = "";
    private String stateCtrlId = "";
    private String cityCtrlId = "";
    private String countryCtrlId = "";
    private String zipCtrlId = "";

    /**
     * Stays null unless the inputTheme key is present.
     */
    private String inputThemeName;
    private FieldId fieldId;

    public AddressInput() {
    }

    public AddressInput(Control ctrl) {
        super(ctrl);
    }

    @Override
    public void parseFromJson(JsonObject ctrlObj, Config config, Gson gson) {
        super.parseFromJson(ctrlObj, config, gson);

        if (ctrlObj.has("placeHolder"))
            setPlaceholder(ctrlObj.get("placeHolder").getAsString());

        if (ctrlObj.has("emptyListMessage"))
            setEmptyMessage(ctrlObj.get("emptyListMessage").getAsString());

        if (ctrlObj.has("line1CtrlId"))
            setLineOneCtrlId(ctrlObj.get("line1CtrlId").getAsString());

        if (ctrlObj.has("line2CtrlId"))
            setLineTwoCtrlId(ctrlObj.get("line2CtrlId").getAsString());

        if (ctrlObj.has("cityCtrlId"))
            setCityCtrlId(ctrlObj.get("cityCtrlId").getAsString());

        if (ctrlObj.has("stateCtrlId"))
            setStateCtrlId(ctrlObj.get("stateCtrlId").getAsString());

        if (ctrlObj.has("countryCtrlId"))
            setCountryCtrlId(ctrlObj.get("countryCtrlId").getAsString());

        if (ctrlObj.has("zipCtrlId"))
            setZipCtrlId(ctrlObj.get("zipCtrlId").getAsString());

        if (ctrlObj.has("inputTheme"))
            inputThemeName = ctrlObj.get("inputTheme").getAsString();

        // Runs last, after all six control ids have been read, so the matching sees the ids from
        // this same JSON object.
        setControlsDatasourceFields();
    }

    /**
     * For each sub-control, the first stored id it equals decides its FieldId, checked in the
     * order line one, line two, city, state, country, zip. For example, if line1CtrlId and
     * cityCtrlId were both "a", the control with id "a" gets Line1. A sub-control that matches no
     * stored id is left unchanged. Any sub-control that does match must be a TextInput, or the
     * cast throws ClassCastException.
     */
    private void setControlsDatasourceFields() {
        final List<Control> subControls = getControls();
        for (final Control sub : subControls) {
            final String ctrlId = sub.getControlId();
            if (ctrlId.equals(getLineOneCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("Line1"));
            else if (ctrlId.equals(getLineTwoCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("Line2"));
            else if (ctrlId.equals(getCityCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("City"));
            else if (ctrlId.equals(getStateCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("State"));
            else if (ctrlId.equals(getCountryCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("Country"));
            else if (ctrlId.equals(getZipCtrlId()))
                ((TextInput) sub).setFieldId(FieldId.fromString("Zip"));
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * The setters for the stored ids and the empty message return this so calls can be chained,
     * while setPlaceholder and setFieldId return nothing.
     */
    public AddressInput setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
        return this;
    }

    public String getLineOneCtrlId() {
        return lineOneCtrlId;
    }

    public AddressInput setLineOneCtrlId(String lineOneCtrlId) {
        this.lineOneCtrlId = lineOneCtrlId;
        return this;
    }

    public String getLineTwoCtrlId() {
        return lineTwoCtrlId;
    }

    public AddressInput setLineTwoCtrlId(String lineTwoCtrlId) {
        this.lineTwoCtrlId = lineTwoCtrlId;
        return this;
    }

    public String getCityCtrlId() {
        return cityCtrlId;
    }

    public AddressInput setCityCtrlId(String cityCtrlId) {
        this.cityCtrlId = cityCtrlId;
        return this;
    }

    public String getStateCtrlId() {
        return stateCtrlId;
    }

    public AddressInput setStateCtrlId(String stateCtrlId) {
        this.stateCtrlId = stateCtrlId;
        return this;
    }

    public String getCountryCtrlId() {
        return countryCtrlId;
    }

    public AddressInput setCountryCtrlId(String countryCtrlId) {
        this.countryCtrlId = countryCtrlId;
        return this;
    }

    public String getZipCtrlId() {
        return zipCtrlId;
    }

    public AddressInput setZipCtrlId(String zipCtrlId) {
        this.zipCtrlId = zipCtrlId;
        return this;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    protected String getFormViewKey() {
        return "addressView";
    }
}
