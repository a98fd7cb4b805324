/*
 * Holds the margin, font size and text settings for a control's guidance text and validation
 * message. fromJson builds it once, and getters then read it. margin and fontSize are required.
 * The validation block (regex, error message, error colour) and the description block (text,
 * colour) are optional and fall back to defaults.
 */
package com.solrafen.norranex.config.controls;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.parsers.ColorParser;

public class Instructions {
    private int margin;
    private int fontSize;

    private String validationRegex;
    /**
     * Stays red unless validation.fontColor is given, which ColorParser turns from a JSON colour
     * object into an int; the description colour at the same way stays gray.
     */
    private int errorMessageFontColor = Color.RED;
    private String errorMessage;

    private String instructionsMessage;
    private int instructionsFontColor = Color.GRAY;

    public static Instructions fromJson(JsonObject jsonObject) {
        Instructions instructions = new Instructions();
        // margin and fontSize are read unconditionally, so both must be present and numeric; every
        // other member is optional.
        instructions.margin = jsonObject.get("margin").getAsInt();
        instructions.fontSize = jsonObject.get("fontSize").getAsInt();
        if (jsonObject.has("validation")) {
            JsonObject validationObject = jsonObject.get("validation").getAsJsonObject();
            if (validationObject.has("regex")) {
                // A missing regex, errorMessage or description text stays null, so readers must
                // handle null.
                instructions.validationRegex = validationObject.get("regex").getAsString();
            }
            if (validationObject.has("fontColor")) {
                instructions.errorMessageFontColor = ColorParser.jsonToIntColor(validationObject.get("fontColor").getAsJsonObject());
            }
            if (validationObject.has("errorMessage")) {
                instructions.errorMessage = validationObject.get("errorMessage").getAsString();
            }
        }
        if (jsonObject.has("description")) {
            JsonObject descriptionObject = jsonObject.get("description").getAsJsonObject();
            if (descriptionObject.has("text")) {
                instructions.instructionsMessage = descriptionObject.get("text").getAsString();
            }
            if (descriptionObject.has("fontColor")) {
                instructions.instructionsFontColor = ColorParser.jsonToIntColor(descriptionObject.get("fontColor").getAsJsonObject());
            }
        }
        return instructions;
    }

    public String getValidationRegex() {
        return validationRegex;
    }

    public int getErrorMessageFontColor() {
        return errorMessageFontColor;
    }

    public String getInstructionsMessage() {
        return instructionsMessage;
    }

    public int getInstructionsFontColor() {
        return instructionsFontColor;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getMargin() {
        return margin;
    }

    public int getFontSize() {
        return fontSize;
    }
}
