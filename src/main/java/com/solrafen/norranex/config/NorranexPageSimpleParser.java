/*
 * Builds a plain NorranexPage with its title and, if a "pdfCanvas" object is given, its canvas
 * size.
 */
package com.solrafen.norranex.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.controls.NorranexPage;

public class NorranexPageSimpleParser implements NorranexPageParser {
    @Override
    public NorranexPage parse(JsonObject jsonObject, Gson gson) {
        NorranexPage norranexPage = new NorranexPage();
        // formTitle is required, since the value is read without a presence check.
        norranexPage.setTitle(jsonObject.get("formTitle").getAsString());
        final JsonElement pdfCanvas = jsonObject.get("pdfCanvas");
        // The canvas is optional, but when present both width and height must be numeric.
        if (pdfCanvas != null) {
            final CanvasSettings canvasSettings = new CanvasSettings();
            canvasSettings.setWidth(pdfCanvas.getAsJsonObject().get("width").getAsDouble());
            canvasSettings.setHeight(pdfCanvas.getAsJsonObject().get("height").getAsDouble());
            norranexPage.setCanvas(canvasSettings);
        }
        return norranexPage;
    }
}
