/*
 * Builds an ExpandedNorranexPage from page JSON, copying id, title, background colour and icon
 * only when each key exists. The show/hide formula is always parsed.
 */
package com.solrafen.norranex.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.parsers.ControlParser;
import com.solrafen.norranex.config.themes.common.Color;

public class NorranexPageExtendedParser implements NorranexPageParser {
    @Override
    public NorranexPage parse(JsonObject jsonPage, Gson gson) {
        ExpandedNorranexPage page = new ExpandedNorranexPage();
        if (jsonPage.has("controlId")) {
            page.setPageId(jsonPage.get("controlId").getAsString());
        }
        if (jsonPage.has("formTitle")) {
            page.setTitle(jsonPage.get("formTitle").getAsString());
        }
        if (jsonPage.has("backgroundColor")) {
            // The colour value is deserialized by Gson straight into Color.
            page.setBackgroundColor(gson.fromJson(jsonPage.get("backgroundColor"), Color.class));
        }
        if (jsonPage.has("icon")) {
            page.setIcon(jsonPage.get("icon").getAsString());
        }
        // Parsed even when none of the keys above are present.
        page.setShowingFormula(ControlParser.parseShowHideFormula(jsonPage));
        return page;
    }
}
