/*
 * A plain holder whose fields all start non-null: empty text and an empty item array. getItems on
 * a channel that was never filled therefore returns an empty array unless setItems was given null.
 */
package com.solrafen.norranex.rssfeeds;

/**
 * The channel of an RSS feed: its title, link, description and items in feed order.
 */
public class Channel {

    private String title = "";
    private String link = "";
    private String description = "";
    private RssItem[] items = new RssItem[0];

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RssItem[] getItems() {
        return items;
    }

    public void setItems(RssItem[] items) {
        this.items = items;
    }
}
