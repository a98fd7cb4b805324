/*
 * Downloads each requested font from fontsUrl as "<name>.ttf" into a file made by the disk cache.
 * One OkHttp client is shared for the whole batch. A failed font is logged and skipped, and the
 * remaining fonts still load.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.network.exceptions.NorranexClientException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class NetworkFontProvider extends AbstractFontProvider {

    protected String fontsUrl;

    public NetworkFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache, String fontsUrl) {
        super(memoryCache, diskCache);
        this.fontsUrl = fontsUrl;
    }

    @Override
    protected void loadFonts(Collection<String> fonts, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();
        for (String fontName : fonts) {
            // The cache file is created before the download, whether or not the download then
            // succeeds.
            File fontFile = diskCache.createFileForFont(fontName);
            loadFontFromNetwork(fontName, httpClient, fontFile);
        }
    }

    private void loadFontFromNetwork(String fontName, OkHttpClient httpClient, File fontFile) {
        HttpUrl fontUrl = createFontUrl(fontName);
        try {
            FileDownloader.download(fontUrl, fontFile, httpClient);
        } catch (IOException | NorranexClientException e) {
            Timber.e(e, "Error download font " + fontName);
        }
    }

    /**
     * Adds one path segment to the base URL, for example a base path ending "/fonts" and the name
     * "Roboto" give a path ending "/fonts/Roboto.ttf".
     */
    private HttpUrl createFontUrl(String fontName) {
        return HttpUrl.parse(fontsUrl)
                .newBuilder()
                .addPathSegment(fontName + ".ttf")
                .build();
    }

}
