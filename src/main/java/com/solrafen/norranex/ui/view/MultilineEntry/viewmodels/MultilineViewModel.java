/*
 * Holds the immutable pair a multiline row displays: its list of texts and one image url.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.viewmodels;

import java.util.List;

/**
 * What a multiline entry row shows: the texts of its text controls and the url of its image.
 */
public class MultilineViewModel {

    private final List<String> value;
    private final String iconUrl;

    public MultilineViewModel(List<String> value, String iconUrl) {
        // The list is stored as given, not copied.
        this.value = value;
        this.iconUrl = iconUrl;
    }

    public List<String> getValue() {
        return value;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
