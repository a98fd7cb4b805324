/*
 * A plain bean with a setter for every field except mediaContent, which has a getter only.
 * Equality and hashing use just the title, link and publication date.
 */
package com.solrafen.norranex.rssfeeds;

import java.io.Serializable;

/**
 * One entry of an RSS channel.
 */
public class RssItem implements Serializable {

    /**
     * A fixed id, so the serialized form does not depend on the default id the runtime would
     * otherwise compute from the class.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    /** Empty for an item without a link, which the RSS list opens in its own item view. */
    private String link = "";
    private String pubDate;
    private String mediaContent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Url of the entry's picture; null when the entry has none.
     */
    public String getMediaContent() {
        return mediaContent;
    }

    /**
     * Two entries that differ only in description or picture are equal; null fields match only
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RssItem rssItem = (RssItem) o;

        if (title != null ? !title.equals(rssItem.title) : rssItem.title != null) return false;
        if (link != null ? !link.equals(rssItem.link) : rssItem.link != null) return false;
        return pubDate != null ? pubDate.equals(rssItem.pubDate) : rssItem.pubDate == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, combined with the usual multiplier 31, so equal
        // items hash alike; a null field adds 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (pubDate != null ? pubDate.hashCode() : 0);
        return result;
    }
}
