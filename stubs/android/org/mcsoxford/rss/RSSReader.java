package org.mcsoxford.rss;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for android-rss's RSSReader (org.mcsoxford.rss), which no registry serves: fetches a
 * feed's URL with OkHttp and parses it with {@link RSSParser}. A failed fetch or an unreadable
 * feed throws {@link RSSFault}.
 */
public class RSSReader {

    private final OkHttpClient httpClient = new OkHttpClient();

    public RSSFeed load(String uri) {
        Request request = new Request.Builder().get().url(uri).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A failed status throws RSSFault here. The library throws RSSReaderException carrying
            // the status.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return new RSSParser().parse(response.body().byteStream());
        } catch (IOException e) {
            throw new RSSFault(e);
        }
    }
}
