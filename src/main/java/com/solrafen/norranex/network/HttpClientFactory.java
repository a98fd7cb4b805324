/*
 * Holds one lazily built OkHttpClient shared across the app. It has header-level logging and an
 * interceptor that retries a request on a fallback client when the TLS handshake fails.
 * createHttpsClient builds that fallback from the shared client: it keeps the shared client's
 * other settings, drops all interceptors and restricts connections to the MODERN_TLS spec.
 */
package com.solrafen.norranex.network;

import java.io.IOException;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class HttpClientFactory {

    private static OkHttpClient client;
    private static final Object lock = new Object();

    public static OkHttpClient createHttpClient() {
        // Checked once without the lock for speed, then again inside it, so concurrent first
        // callers build only one client.
        if (client == null) {
            synchronized (lock) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .addInterceptor(createLoggingInterceptor())
                            .addInterceptor(new TlsInterceptor())
                            .build();
                }
            }
        }
        return client;
    }

    public static OkHttpClient createHttpsClient() {
        OkHttpClient.Builder builder = createHttpClient().newBuilder();

        // Without this clear, the fallback would contain TlsInterceptor itself and a second
        // handshake failure would retry again. With it, that failure propagates to the caller and
        // the fallback also does no logging.
        builder.interceptors().clear();
        builder.connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .build()
        ));
        return builder.build();
    }


    private static Interceptor createLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Timber.tag("OkHttp").d(message));
        // HEADERS logs request and response lines and headers, but not bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        return loggingInterceptor;
    }


    /**
     * Retries a request with the HTTPS client when the handshake fails.
     */
    private static class TlsInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            try {
                return chain.proceed(request);
            } catch (SSLHandshakeException e) {
                Timber.e("Handshake error. Try to use TLS");
                // A new fallback client is built for each failed handshake. Its response is
                // returned in place of the original chain's result.
                return createHttpsClient().newCall(request).execute();
            }
        }
    }
}
