/*
 * A button that names a set of other controls by id, read from the selectControls array of its
 * JSON.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class SelectButton extends NorranexButton {

    /**
     * Being a set, it stores an id repeated in the JSON only once, and it stays empty when the key
     * is absent.
     */
    private Set<String> selectControls = new HashSet<String>();

    public SelectButton() {
    }

    public SelectButton(NorranexButton button, JsonObject ctrlObj) {
        super(button);
        if(ctrlObj.has("selectControls")) {
            JsonArray jsonArray = ctrlObj.get("selectControls").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each entry is read as a string, so a nested object or array would throw.
                selectControls.add(jsonArray.get(i).getAsString());
            }
        }
    }

    public Set<String> getSelectControls() {
        return selectControls;
    }
}
