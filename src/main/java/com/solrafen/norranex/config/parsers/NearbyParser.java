/*
 * Builds the full-screen map control for a button. When there is neither a lat/lon field id nor a
 * "locations" object, it creates a plain MapNearbyControl linked to the config control
 * "nearby-item". Otherwise it creates a MapButton with the location and pin field ids (angle
 * brackets removed) and an optional fixed location. The button then receives a new guid as its
 * control id, and the action's id and title, when given, override those of the control.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SLocationValue;

public class NearbyParser {

	public static MapNearbyControl parse(JsonObject ctrlObj, NorranexButton item, String controlIdOfAction, String titleOfAction, String latLonFieldId, Config config) {
		MapNearbyControl nearby;
		JsonElement optionsElem = ctrlObj.get("locations");

		if (latLonFieldId == null && optionsElem == null) {
			nearby = new MapNearbyControl(item.getControlId());
			nearby.setControl(config.getControlById("nearby-item"));
		} else {
			nearby = new MapButton(item.getControlId());
			if (latLonFieldId != null) {
				((MapButton) nearby).setLocationFieldId(latLonFieldId.replace("<", "").replace(">", ""));
			}
			JsonElement pinOptions = ctrlObj.get("pinFieldId");
			if (pinOptions != null) {
				((MapButton) nearby).setPinFieldId(pinOptions.getAsString().replace("<", "").replace(">", ""));
			}

			if (optionsElem != null) {
				JsonObject optionsObj = optionsElem.getAsJsonObject();
				// A fixed location is set only when both latitude and longitude are present.
				// "textAddress" is optional and becomes the location's description.
				if (optionsObj.get("latitude") != null && optionsObj.get("longitude") != null) {
					SLocationValue value = new SLocationValue();
					value.setLatitude(optionsObj.get("latitude").getAsDouble());
					value.setLongitude(optionsObj.get("longitude").getAsDouble());

					if (optionsObj.get("textAddress") != null)
						value.setDescription(optionsObj.get("textAddress").getAsString());
					((MapButton) nearby).setLocation(value);
				}
			}

		}
		// The map control was created with the button's old control id. Giving the button a new
		// guid here leaves the two with different ids, unless controlIdOfAction replaces the
		// control's id.
		item.setControlId(Utils.guid());
		nearby.setControlType(ControlType.FULL_SCREEN);
		if (controlIdOfAction != null) {
			nearby.setControlId(controlIdOfAction);
		}
		if (titleOfAction != null) {
			nearby.setTitle(titleOfAction);
			item.setTitle(titleOfAction);
		}
		return nearby;
	}
}
