/*
 * A section breaker control whose only setting of its own is a color, read from JSON as an int.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.parsers.ColorParser;

public class SectionBreaker extends NorranexButton {

    /**
     * Stays zero until parseFromJson runs.
     */
    private int color = 0;

    public SectionBreaker() {
        super();
    }

    public SectionBreaker(NorranexButton norranexButton) {
        super(norranexButton);
    }

    public void parseFromJson(JsonObject json) {
        // Expects a color object under the "color" key and lets ColorParser convert it to an int.
        this.color = ColorParser.jsonToIntColor(json.getAsJsonObject("color"));
    }

    public int getColor() {
        return color;
    }

}
