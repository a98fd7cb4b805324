package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

/**
 * Stand-in for android-rss's RSSItem (org.mcsoxford.rss), which no registry serves: one item of
 * an RSS 2.0 channel as {@link RSSParser} reads it.
 */
public class RSSItem {

    /**
     * The library's item also carries categories and thumbnails, which are not kept here.
     */
    private String title;
    private Uri link;
    private String description;
    private Date pubDate;

    public String getTitle() {
        return title;
    }

    public Uri getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setLink(Uri link) {
        this.link = link;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }
}
