package org.mcsoxford.rss;

/**
 * Stand-in for android-rss's RSSFault (org.mcsoxford.rss), which no registry serves: a feed that
 * can't be read or parsed.
 */
public class RSSFault extends RuntimeException {

    public RSSFault(Throwable cause) {
        super(cause);
    }
}
