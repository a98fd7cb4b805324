/*
 * Holds settings shared by form inputs, such as parameter name, required flag, auto-fill, display
 * order and input history, with a static parser that applies them from JSON onto an existing
 * input.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.ui.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class FormInput extends NorranexButton {

	private String parameterName;
	private boolean required;
	private transient List<Validation> validations;
	private boolean enableAutoFill;
	private int order;
	private boolean isSaveInputHistory;

	/**
	 * Both constructors set the same defaults, which parseFromJson then overrides only for keys
	 * present in the JSON.
	 */
	protected FormInput() {
		this.required = false;
		this.validations = new ArrayList<>();
		this.enableAutoFill = false;
		this.order = -1;
		this.isSaveInputHistory = false;
	}

	protected FormInput(Control button) {
		super(button);
		this.required = false;
		this.validations = new ArrayList<>();
		this.enableAutoFill = false;
		this.order = -1;
		this.isSaveInputHistory = false;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public List<Validation> getValidations() {
		return validations;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public boolean isEnableAutoFill() {
		return enableAutoFill;
	}

	public void setEnableAutoFill(boolean enableAutoFill) {
		this.enableAutoFill = enableAutoFill;
	}

	public boolean isSaveInputHistory() {
		return isSaveInputHistory;
	}

	public void setSaveInputHistory(boolean saveInputHistory) {
		isSaveInputHistory = saveInputHistory;
	}

	public int getOrder() {
		return order;
	}

    public static void parseFromJson(JsonObject json, FormInput input) {
        if(json.has("required")) {
            // Only the string "1" counts as required; any other value sets it to false.
            input.setRequired("1".equals(json.get("required").getAsString()));
        }

        if (json.has("parameterName")) {
            input.setParameterName(json.get("parameterName").getAsString());
        }

		JsonElement orderEl = json.get("order");
		// A non-numeric value falls back to -1, so "3" gives 3 and "abc" gives -1; non-primitive
		// values leave the current order.
		if (orderEl != null && orderEl.isJsonPrimitive()) {
			input.order = NumberUtils.toInt(orderEl.getAsString(), -1);
		}

        if (json.has("enableAutoFill")) {
            // Any value except "0" turns auto-fill on.
            input.setEnableAutoFill(!"0".equals(json.get("enableAutoFill").getAsString()));
        }

        // History is only set when dataType is present and is not "password"; otherwise the
        // current value is kept.
        if (json.has("saveInputHistory") && json.has("dataType") && !((json.get("dataType").getAsString()).equals("password"))) {
            input.setSaveInputHistory("1".equals(json.get("saveInputHistory").getAsString()));
        }
    }
}
