/*
 * Turns a JSON object's control lists into a button's control tree, either as one flat list or
 * split into pages. parse chooses the shape from the pagination value. Paginated input goes
 * through parseNorranexPage, which builds each page's own fields with a page parser and then fills
 * that page from its own controls array through parseControls, which hands every element to
 * ControlParser.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NorranexPageParser;
import com.solrafen.norranex.config.NorranexPageSimpleParser;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexPage;

import java.util.ArrayList;
import java.util.List;

public class PagesParser {

    public static void parse(NorranexButton control, JsonObject jval, Gson gson, Config config) {
        // Only a pagination value of exactly 1 selects pages; an absent key or any other number
        // gives a flat list. Only one of the two setters is called.
        if (jval.get("pagination")!=null && jval.get("pagination").getAsInt()==1){
            control.setPages(parseNorranexPage(new NorranexPageSimpleParser(), jval, gson, config));
        } else{
            control.setControls(parseControls(jval, gson, config));
        }
    }

    public static List<NorranexPage> parseNorranexPage(NorranexPageParser norranexPageParser, JsonObject jval, Gson gson, Config config) {
        // controlPages is required when paginated, and each page object must also carry its own
        // controls array, or parseControls throws.
        final JsonArray pages = jval.get("controlPages").getAsJsonArray();
        final List<NorranexPage> norranexPages = new ArrayList<>();
        for (JsonElement jsonElement : pages) {
            final JsonObject jPage = jsonElement.getAsJsonObject();
            NorranexPage page = norranexPageParser.parse(jPage, gson);
            page.setControls(parseControls(jPage, gson, config));
            norranexPages.add(page);
        }
        return norranexPages;
    }

    public static List<Control> parseControls(JsonObject jval, Gson gson, Config config) {
        JsonArray allControls = jval.get("controls").getAsJsonArray();
        List<Control> controls = new ArrayList<>();
        // The output keeps JSON order and an empty array gives an empty list, but a missing
        // controls key throws, because getAsJsonArray is called on null.
        for (int i = 0; i < allControls.size(); i++) {
            controls.add(ControlParser.parse(allControls.get(i).getAsJsonObject(), gson, config));
        }
        return controls;
    }

}
