/*
 * Configuration of one radio button. From JSON it reads whether the button starts checked, its
 * value, its group id, and the images for the selected and unselected states. Every string starts
 * empty and the checked flag starts false, so a key missing from the JSON leaves that default.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class RadioInput extends NorranexButton {

    private String noImage = "";
    private String yesImage = "";
    private String value = "";
    private String groupId = "";
    private boolean hasChecked = false;

    public RadioInput() {
        super();
    }

    public RadioInput(NorranexButton norranexButton, JsonObject obj, Config config) {
        super(norranexButton);
        parseFromJson(obj, config);
    }

    private void parseFromJson(JsonObject json, Config config) {
        JsonElement checkedEl = json.get("checked");
        if (checkedEl != null) {
            // Only the integer 1 marks the button checked; 0 or any other number leaves it
            // unchecked.
            this.hasChecked = 1 == checkedEl.getAsInt();
        }
        JsonElement valueEl = json.get("value");
        if (valueEl != null) {
            this.value = valueEl.getAsString();
        }
        JsonElement groupIdEl = json.get("groupId");
        if (groupIdEl != null) {
            // The group id is stored as given, and the empty default remains when the key is
            // absent.
            this.groupId = groupIdEl.getAsString();
        }
        JsonElement yesImageEl = json.get("yesImage");
        if (yesImageEl != null) {
            this.yesImage = yesImageEl.getAsString();
        }
        JsonElement noImageEl = json.get("noImage");
        if (noImageEl != null) {
            this.noImage = noImageEl.getAsString();
        }
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public String getValue() {
        return value;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNoImage() {
        return noImage;
    }

    public String getYesImage() {
        return yesImage;
    }
}
