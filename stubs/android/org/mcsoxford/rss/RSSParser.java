/*
 * Pulls XML events in order: an item start opens an RSSItem that gathers its no-namespace child
 * elements until the item end adds it to the feed, while channel fields are read only at depth
 * three, and any parser or read error becomes an RSSFault.
 */
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Stand-in for android-rss's RSSParser (org.mcsoxford.rss), which no registry serves: reads an
 * RSS 2.0 document into an {@link RSSFeed}: the channel's title, link and description, and each
 * item's title, link, description and pubDate (RFC 822). Other elements are skipped. A document
 * that can't be read throws {@link RSSFault}.
 */
public class RSSParser {

    public RSSFeed parse(InputStream feed) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(feed, null);
            RSSFeed rssFeed = new RSSFeed();
            RSSItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                    rssFeed.addItem(item);
                    item = null;
                }
                // Elements of other namespaces (atom:link, media:title...) are not RSS's own.
                if (event != XmlPullParser.START_TAG || !parser.getNamespace().isEmpty()) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new RSSItem();
                } else if (item != null) {
                    readItemElement(parser, name, item);
                } else if (parser.getDepth() == 3) {
                    // rss > channel > element
                    readChannelElement(parser, name, rssFeed);
                }
            }
            return rssFeed;
        } catch (XmlPullParserException | IOException e) {
            throw new RSSFault(e);
        }
    }

    private static void readChannelElement(XmlPullParser parser, String name, RSSFeed feed) throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                feed.setTitle(parser.nextText().trim());
                break;
            case "link":
                feed.setLink(Uri.parse(parser.nextText().trim()));
                break;
            case "description":
                feed.setDescription(parser.nextText().trim());
                break;
            default:
                break;
        }
    }

    private static void readItemElement(XmlPullParser parser, String name, RSSItem item) throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "link":
                item.setLink(Uri.parse(parser.nextText().trim()));
                break;
            case "description":
                item.setDescription(parser.nextText().trim());
                break;
            case "pubDate":
                item.setPubDate(parseDate(parser.nextText().trim()));
                break;
            default:
                break;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            Timber.w("Unreadable pubDate %s", text);
            // An unparseable pubDate sets the item's date to null instead of failing the whole
            // feed.
            return null;
        }
    }
}
