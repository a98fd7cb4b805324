/*
 * Base for form inputs whose content is a nested list of controls read from JSON. Subclasses name
 * the JSON key of their view through getFormViewKey. parseFromJson then reads that view's title
 * into the label, initNavigationBarTitle into the title, and each entry of controls through
 * ControlParser.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ControlParser;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemsSetInput extends FormInput {

	public AbstractItemsSetInput() {
		super();
	}

	public AbstractItemsSetInput(Control button) {
		super(button);
	}

    protected abstract String getFormViewKey();

	public void parseFromJson(JsonObject obj, Config config, Gson gson) {
		String formViewKey = getFormViewKey();

        // Without the view key nothing is set, so label, title and controls keep their earlier
        // values. With the key present, setControls always runs, and it gets an empty list when
        // controls is absent.
        if(obj.has(formViewKey)) {
			JsonObject formView = obj.get(formViewKey).getAsJsonObject();
			if(formView.has("title")) {
                setLabel(formView.get("title").getAsString());
            }
			if(formView.has("initNavigationBarTitle")) {
                setTitle(formView.get("initNavigationBarTitle").getAsString());
            }

			List<Control> controls = new ArrayList<>();
			JsonElement controlsElement = formView.get("controls");
            if (controlsElement != null) {
				List<JsonObject> formControls = getJsonArray(controlsElement);
				for (JsonObject controlObj : formControls) {
					Control control = ControlParser.parse(controlObj, gson, config);
					controls.add(control);
                }
            }
			setControls(controls);
        }
    }

	// accepts either a single object or an array of objects
	protected List<JsonObject> getJsonArray(JsonElement element) {
		List<JsonObject> result = new ArrayList<>();
		if (element == null) {
			return result;
		}
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				// A non-object element in the array makes getAsJsonObject throw. A single element
				// of another kind, such as a string, yields an empty list.
				result.add(array.get(i).getAsJsonObject());
			}
		} else if (element.isJsonObject()) {
			result.add(element.getAsJsonObject());
		}
		return result;
	}

}
