/*
 * Turns one page's JSON object into a NorranexPage using the Gson instance passed in; the controls
 * on the page are parsed separately.
 */
package com.solrafen.norranex.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.controls.NorranexPage;

/**
 * Builds one page of a paged control from its JSON; the page's controls are parsed by the caller.
 */
public interface NorranexPageParser {

    NorranexPage parse(JsonObject jsonPage, Gson gson);
}
