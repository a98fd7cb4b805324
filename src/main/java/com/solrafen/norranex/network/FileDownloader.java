/*
 * Downloads a URL into a local file with one blocking GET. All overloads lead to the HttpUrl
 * version. The plain one uses the shared client from HttpClientFactory, and the cookie one builds
 * a separate client that adds a Cookie header to every request. A non-successful status raises
 * NorranexClientException before the target file is opened. Otherwise the body is copied into the
 * file, and the file stream is closed even if the copy fails.
 */
package com.solrafen.norranex.network;

import com.solrafen.norranex.network.exceptions.NorranexClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FileDownloader {

    public static void download(String url, File downloadTo) throws IOException, NorranexClientException {
        download(url, downloadTo, HttpClientFactory.createHttpClient());
    }

    public static void downloadWithCookie(String url, File downloadTo, String cookie) throws IOException, NorranexClientException {
        // A new client rather than the shared one, so the Cookie header is not added to other
        // requests and the shared client's logging and TLS interceptors do not apply.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .addHeader("Cookie", cookie)
                        .build()))
                .build();

        download(url, downloadTo, client);
    }

    public static void download(String url, File downloadTo, OkHttpClient client) throws IOException, NorranexClientException {
        // HttpUrl.parse returns null for a string it cannot parse, and the next overload then
        // fails on its first use of the url.
        download(HttpUrl.parse(url), downloadTo, client);
    }

    public static void download(HttpUrl url, File downloadTo, OkHttpClient client) throws IOException, NorranexClientException {
        Timber.i("Downloading file: " + url.toString());
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Response response = client.newCall(request)
                .execute();

        // Checked before the output stream is created, so a failed request never creates or
        // truncates the target file.
        if (!response.isSuccessful()) {
            throw new NorranexClientException("Request unsuccessful. Error loading file " + url.toString());
        }

        FileOutputStream fileOutputStream = new FileOutputStream(downloadTo);
        try {
            IOUtils.copy(response.body().byteStream(), fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }
}
