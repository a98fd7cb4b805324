package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-rss's RSSFeed (org.mcsoxford.rss), which no registry serves: an RSS 2.0
 * channel as {@link RSSParser} reads it, with its items in feed order.
 */
public class RSSFeed {

    /**
     * The library's feed also has categories and a pubDate, which are not kept here.
     */
    private String title;
    private Uri link;
    private String description;
    private final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public Uri getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public List<RSSItem> getItems() {
        return items;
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

    void addItem(RSSItem item) {
        items.add(item);
    }
}
