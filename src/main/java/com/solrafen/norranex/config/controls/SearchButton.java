/*
 * Holds the settings of a search button, all as strings: the search type, yes/no values for the
 * online switch and the search bar, result-matching and restriction texts, and a website URL.
 */
package com.solrafen.norranex.config.controls;

public class SearchButton extends NorranexButton {

    private String initNavigationBarTitle = "";
    /**
     * Defaults to "business" until setSearchType replaces it.
     */
    private String searchType = "business";
    /**
     * Yes/no settings are kept as strings, defaulting to "No" for the online switch and "Yes" for
     * the search bar.
     */
    private String showOnlineSwitch = "No";
    private String showSearchBar = "Yes";
    private String findDestinationText = "";
    private String forceResultMatch = "";
    private String searchRestrictionText = "";
    private String websiteUrl = "";
    private SearchResult[] searchResults = null;

    public SearchButton() {}

    /**
     * Sets only the control id, so every other setting keeps its default.
     */
    public SearchButton(String id) {
        setControlId(id);
    }

    public void setSearchType(String value) {
        this.searchType = value;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setShowOnlineSwitch(String value) {
        this.showOnlineSwitch = value;
    }

    public String getShowOnlineSwitch() {
        return this.showOnlineSwitch;
    }

    public void setShowSearchBar(String value) {
        this.showSearchBar = value;
    }

    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setFindDestinationText(String value) {
        this.findDestinationText = value;
    }

    public void setForceResultMatch(String value) {
        this.forceResultMatch = value;
    }

    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setSearchRestrictionText(String value) {
        this.searchRestrictionText = value;
    }

    public void setWebsiteUrl(String value) {
        this.websiteUrl = value;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

}
