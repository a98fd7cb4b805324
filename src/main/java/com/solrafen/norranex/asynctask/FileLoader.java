package com.solrafen.norranex.asynctask;

import android.net.Uri;

import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies a local path, or downloads an http(s) URL, into a result file.
 */
public class FileLoader {
    private final String url;

    private String cookieValue;

    public FileLoader(String url) {
        this.url = url;
    }

    /**
     * This method allow you to set cookie header value.
     *
     * @param cookieValue - value of header.
     * @return this object, it's easy to use in methods/method chaining like: {@code new FileLoader("url").setCookieValue("value").load(dst)};
     */
    public FileLoader setCookieValue(String cookieValue) {
        this.cookieValue = cookieValue;
        return this;
    }

    public File load() throws Exception {
        return load(null);
    }

    public File load(File resultFile) throws Exception {
        // Checked before any file is created, so a blank URL leaves no empty cache file behind.
        if (StringUtils.isBlank(url)) throw new RuntimeException("url is blank");
        if (resultFile == null) {
            resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, 2);
        }

        Objects.requireNonNull(resultFile, "resultFile is null");

        Uri uri = Uri.parse(url);
        // local paths and file:// urls are copied directly
        if (url.startsWith("/") || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            FileUtils.copy(file, resultFile);
            return resultFile;
        }
        // url might be without scheme
        if (StringUtils.isBlank(uri.getScheme())) {
            uri = Uri.parse("http://" + url);
        }

        if (cookieValue != null) {
            FileDownloader.downloadWithCookie(uri.toString(), resultFile, cookieValue);
        } else {
            FileDownloader.download(uri.toString(), resultFile);
        }

        return resultFile;
    }


    protected String getUrl() {
        return url;
    }
}
