/*
 * A new library parser is made for each call, so an RssParser keeps no state between parses and
 * returns whatever feed the library builds from the stream.
 */
package com.solrafen.norranex.rssfeeds;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSParser;

import java.io.InputStream;

/**
 * Reads an RSS document with the android-rss parser.
 */
public class RssParser {

    public RSSFeed parse(InputStream rssStream) {
        return new RSSParser().parse(rssStream);
    }
}
