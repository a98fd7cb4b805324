/*
 * Models a nearby search category. getCategoriesFromXml reads the server's XML reply into one
 * Category per category node, copying name, icon and query from the parsed map straight into the
 * fields, which have no setters.
 */
package com.solrafen.norranex.config.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A category of the nearby search: its name and icon, and the query that finds its businesses.
 */
public class Category {
    private String name = "";
    private String icon = "";
    private String query = "";

    /**
     * Reads the server's "getNearbyCategories" reply:
     * categories/category with the child elements name, icon and query.
     */
    public static List<Category> getCategoriesFromXml(String xmlResponse) {
        String nodeName = "categories/category";
        Map<String, String> mapValueKey = new HashMap<String, String>();
        mapValueKey.put("name", "name");
        mapValueKey.put("icon", "icon");
        mapValueKey.put("query", "query");
        // The raw ArrayList cast turns the parser's result into string maps keyed as in
        // mapValueKey.
        ArrayList<HashMap<String, String>> listHashCategories = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper
                .parseXml(xmlResponse, nodeName, mapValueKey);
        List<Category> result = new ArrayList<Category>();
        for (HashMap<String, String> map : listHashCategories) {
            Category category = new Category();
            // Overwrites the "" defaults with whatever the map holds for each key.
            category.name = map.get("name");
            category.icon = map.get("icon");
            category.query = map.get("query");
            result.add(category);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getQuery() {
        return query;
    }
}
