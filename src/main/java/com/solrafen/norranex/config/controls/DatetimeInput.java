/*
 * Holds the settings of a date and time input parsed from JSON: its DataType format, a default
 * value and an optional input theme name.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValueByFormula;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValueByFormula {
	private String inputThemeName;
    private Calendar curDateTime;

	public DatetimeInput() {
	}

	/**
	 * Field initializers run before this body, so format starts as DATETIME and fieldId as
	 * FieldId.EMPTY before parseFromJson can override them.
	 */
	public DatetimeInput(NorranexButton button, JsonObject json) {
		super(button, json);
		curDateTime = Calendar.getInstance();
		parseFromJson(json);
	}

	private DataType format = DataType.DATETIME;
	private FieldId fieldId = FieldId.EMPTY;
	private String defaultValue;
	private String placeHolder = "";

	private void parseFromJson(JsonObject json) {
		JsonElement format = json.get("format");
		if (format != null) {
			// The format string is converted by DataType.resolveType; without the key the DATETIME
			// default stays.
			setFormat(DataType.resolveType(format.getAsString()));
		}
		if (json.get("default") != null) {
			JsonElement jsonElement = json.get("default");
			// If every entry of an array default is blank, defaultValue stays null.
			if (jsonElement.isJsonArray()) {
				// take the first non-blank entry
				for (JsonElement el : jsonElement.getAsJsonArray()) {
					String val = el.getAsString();
					if (StringUtils.isNotBlank(val)) {
						setDefaultValue(val);
						break;
					}
				}
			} else {
				setDefaultValue(jsonElement.getAsString());
			}
		}
		if (json.has("inputTheme")) {
			inputThemeName = json.get("inputTheme").getAsString();
		}
	}

	public String getInputThemeName() {
		return inputThemeName;
	}

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        // Setting the placeholder also resets curDateTime to the current time.
        curDateTime = Calendar.getInstance();
    }
	public DataType getFormat() {
		return format;
	}

	public void setFormat(DataType format) {
		this.format = format;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String str) {
		defaultValue = str;
	}

}
