/*
 * Button configured from JSON with favorites settings: the target data source, the remove-state
 * image and title, naming options, a mode, the detail view to show and a field mapping from
 * favorites to parent. All parsing happens in the three-argument constructor. Optional keys that
 * are absent leave the field at its Java default, except favoritesMode and detailViewType, which
 * fall back to COPY and PARENT.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesButton extends NorranexButton {
    /**
     * Stays 0 when favoritesDataSourceId is absent.
     */
    private int dataSourceId;
    private String removeImageUrl;
    private String removeTitle;

    private FavoritesUtils.FavoritesMode favoritesMode;
    private FavoritesUtils.DetailViewType detailViewType;

    private String nameDefaultValue;
    private boolean allowEnterName;

    private List<FavoritesMappingItem> favoritesMapping;

    public AddToFavoritesButton() {
        super();
    }

    public AddToFavoritesButton(NorranexButton control, JsonObject obj, Config config) {
        super(control);

        if(obj.has("favoritesDataSourceId")) {
            dataSourceId = obj.get("favoritesDataSourceId").getAsInt();
        }
        if(obj.has("removeImageUrl")) {
            removeImageUrl = obj.get("removeImageUrl").getAsString();
        }
        if(obj.has("removeTitle")) {
            removeTitle = obj.get("removeTitle").getAsString();
        }

        if(obj.has("nameDefaultValue")) {
            nameDefaultValue = obj.get("nameDefaultValue").getAsString();
        }
        if(obj.has("allowEnterName")) {
            // Only the integer 1 enables entering a name, and an absent key means false.
            allowEnterName = obj.get("allowEnterName").getAsInt() == 1;
        }

        if(obj.has("favoritesMode")) {
            String property = obj.get("favoritesMode").getAsString();
            // The string is interpreted by FavoritesMode.fromString; the COPY default applies only
            // when the key is missing.
            favoritesMode = FavoritesUtils.FavoritesMode.fromString(property);
        } else {
            favoritesMode = FavoritesUtils.FavoritesMode.COPY;
        }

        if(obj.has("detailViewToShow")) {
            String property = obj.get("detailViewToShow").getAsString();
            detailViewType = FavoritesUtils.DetailViewType.fromString(property);
        } else {
            detailViewType = FavoritesUtils.DetailViewType.PARENT;
        }

        // favoritesMapping stays null when the key is missing or is not an array, and is an empty
        // list for an empty array, so callers must handle both cases. Every element must be an
        // object holding both favoritesFieldId and parentFieldId, or this throws.
        if(obj.has("favoritesMapping")) {
            JsonElement mappingJE = obj.get("favoritesMapping");
            if(mappingJE.isJsonArray()) {
                JsonArray mappingJA = mappingJE.getAsJsonArray();
                favoritesMapping = new ArrayList<>();
                for(JsonElement e : mappingJA) {
                    FavoritesMappingItem mappingItem = new FavoritesMappingItem();
                    mappingItem.favoritesFieldId = e.getAsJsonObject().get("favoritesFieldId").getAsString();
                    mappingItem.parentFieldId = e.getAsJsonObject().get("parentFieldId").getAsString();
                    favoritesMapping.add(mappingItem);
                }
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    /**
     * Pairs a favorites field id with a parent field id, both kept as the strings read from JSON.
     */
    public static class FavoritesMappingItem {
        public String favoritesFieldId;
        public String parentFieldId;
    }
}
