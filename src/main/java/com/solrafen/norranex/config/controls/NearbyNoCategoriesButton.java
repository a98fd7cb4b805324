/*
 * Button control that stores a data source name, a search text and an exclusion string, each with
 * a plain getter and setter.
 */
package com.solrafen.norranex.config.controls;

public class NearbyNoCategoriesButton extends NorranexButton {
    /**
     * Starts as null, while the data source and search text start with non-null defaults.
     */
    private String excludeFromSearch;
    private String dataSource = "Google";
    private String searchText = "";

    public NearbyNoCategoriesButton() {
    }

    public NearbyNoCategoriesButton(String controlId) {
        setControlId(controlId);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getExcludeFromSearch() {
        return excludeFromSearch;
    }

    public void setExcludeFromSearch(String excludeFromSearch) {
        this.excludeFromSearch = excludeFromSearch;
    }
}
