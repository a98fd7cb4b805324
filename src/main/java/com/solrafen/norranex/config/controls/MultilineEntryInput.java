/*
 * Extends the table input with a placeholder message, optional instructions and a remove-all
 * button flag. Each is read from JSON after the parent has parsed its own keys.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class MultilineEntryInput extends AbstractTableInput {
    private String placeholderMessage = "";
    private Instructions instructions = null;
    private boolean showRemoveAllButton = false;

    public MultilineEntryInput() {
    }

    public MultilineEntryInput(NorranexButton source) {
        super(source);
    }

    @Override
    public void parseFromJson(JsonObject jsonObject, Config config, Gson gson) {
        super.parseFromJson(jsonObject, config, gson);

        // Each key is optional and a missing one keeps its default, so instructions stays null
        // without an "instructions" object.
        if (jsonObject.has("placeholderMessage")) {
            placeholderMessage = jsonObject.get("placeholderMessage").getAsString();
        }

        if (jsonObject.has("instructions")) {
            instructions = Instructions.fromJson(jsonObject.get("instructions").getAsJsonObject());
        }

        if (jsonObject.has("showRemoveAllButton")) {
            // Only the integer 1 turns the button on; 0 or 2 leave it off.
            showRemoveAllButton = jsonObject.get("showRemoveAllButton").getAsInt() == 1;
        }
    }

    public String getPlaceholderMessage() {
        return placeholderMessage;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public boolean isShowRemoveAllButton() {
        return showRemoveAllButton;
    }
}
