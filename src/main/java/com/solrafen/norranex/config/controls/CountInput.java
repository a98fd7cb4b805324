/*
 * A text input whose minimum value comes from the JSON key "minLength" and defaults to 1;
 * auto-fill is always reported as enabled.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class CountInput extends TextInput {
    private int minValue = 1;

    public CountInput() {
        super();
    }

    public CountInput(NorranexButton copyMe, JsonObject json) {
        super(copyMe, json);
        // Runs after the TextInput constructor has consumed the same JSON; an absent key keeps the
        // default 1.
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        if(json.has("minLength")) {
            minValue = json.get("minLength").getAsInt();
        }
    }

    public int getMinValue() {
        return minValue;
    }

    @Override
    public boolean isEnableAutoFill() {
        return true;
    }
}
