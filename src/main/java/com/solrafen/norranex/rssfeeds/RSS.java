/*
 * Converts an RSS stream into a Channel: parse hands the stream to RssParser, then parseFeed
 * copies the feed's description, link and title, and each entry as an RssItem, into a new Channel.
 * getChannel returns null until parse has run.
 */
package com.solrafen.norranex.rssfeeds;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class RSS {

  private String url = "";

  private String rawRss = "";

  private Channel channel = null;

  public RSS() {

  }

  public void parse(final InputStream rssStream) {
      parseFeed(new RssParser().parse(rssStream));

  }

  private void parseFeed(RSSFeed feed) {
    channel = new Channel();
    String desc = feed.getDescription();
    // A missing channel description becomes an empty string.
    channel.setDescription(desc != null ? desc : "");
    channel.setLink(feed.getLink().toString());
    channel.setTitle(feed.getTitle());

    List<RSSItem> items = feed.getItems();

    // One slot per feed entry, filled in feed order, so rssItems[i] comes from items.get(i).
    RssItem[] rssItems = new RssItem[feed.getItems().size()];

    for (int i = 0; i < items.size(); i++) {
      RSSItem rssFeedItem = items.get(i);
      RssItem rssItem = new RssItem();
      rssItem.setDescription(rssFeedItem.getDescription());
      // A missing link or publication date leaves that RssItem field unset.
      if (rssFeedItem.getLink() != null) {
          rssItem.setLink(rssFeedItem.getLink().toString());
      }
      Date pubDate = rssFeedItem.getPubDate();
      if (pubDate != null) {
          rssItem.setPubDate(pubDate.toLocaleString());
      }
      rssItem.setTitle(rssFeedItem.getTitle());
      rssItems[i] = rssItem;
    }

    channel.setItems(rssItems);
  }

  public Channel getChannel() {
    return channel;
  }

}
