/*
 * Checkbox-style value whose checked flag and text value are kept in step: text is parsed into the
 * flag, and the flag writes back "true" or "false". JSON output uses the configurable yes and no
 * strings instead of the flag itself.
 */
package com.solrafen.norranex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SBooleanValue extends STwoStateValue {
    private static final long serialVersionUID = 1102105261201240959L;

    private String yesValue = "";
    private String noValue = "";

    public SBooleanValue() {
    }

    public SBooleanValue(String controlId) {
        super(controlId);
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
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Calls the parent setter directly, because calling the overridden setTextValue here would
        // loop back into setChecked.
        super.setTextValue(checked ? "true" : "false");
    }

    @Override
    public void setTextValue(String textValue) {
        // Any text other than a case-insensitive "true" unchecks, so "TRUE" stores "true" while
        // "yes" or null stores "false".
        setChecked(parseChecked(textValue));
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue value = new SBooleanValue();
        value.setEmpty(true);
        return value;
    }

    protected void copyTo(SBooleanValue clone) {
        super.copyTo(clone);
        clone.yesValue = yesValue;
        clone.noValue = noValue;
    }

    @Override
    public SBooleanValue clone(String controlId) {
        SBooleanValue clone = new SBooleanValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    private boolean parseChecked(final String text) {
        return "true".equalsIgnoreCase(text);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        // With both strings left at their default empty value, the field is "" whether checked or
        // not.
        json.put("value", isChecked()?getYesValue():getNoValue());
    }

}
