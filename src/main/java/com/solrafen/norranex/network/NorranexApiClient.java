/*
 * Runs typed API requests through one shared OkHttp client, either blocking or wrapped in an
 * RxJava Single. Each call gets a random request id, and ApiConverter builds the HTTP request.
 * After the call, a 200 response goes back to ApiConverter for decoding, while any other status
 * becomes the exception ApiConverter builds. Failures are logged with the request id and rethrown
 * as client exceptions.
 */
package com.solrafen.norranex.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.norranex.json.factories.ArrayListAdapterFactory;
import com.solrafen.norranex.json.factories.EmptyAdapterFactory;
import com.solrafen.norranex.json.factories.NorranexApiAdapterFactory;
import com.solrafen.norranex.network.commands.ApiRequest;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexClientException;

import io.reactivex.Single;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

public class NorranexApiClient {
    private static NorranexApiClient instance;

    /**
     * Lazily builds the shared instance; the second null check inside the lock stops two racing
     * threads from each constructing one.
     */
    public static NorranexApiClient getInstance() {
        if (instance == null) {
            synchronized (NorranexApiClient.class) {
                if (instance == null) {
                    instance = new NorranexApiClient();
                }
            }
        }
        return instance;
    }

    private final OkHttpClient okHttpClient;
    private final ApiConverter apiConverter;


    private NorranexApiClient() {

        // Keeps the factory client's other settings and only sets the connect, read and write
        // timeouts to 90 seconds each.
        okHttpClient = HttpClientFactory.createHttpClient().newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        // Gson consults later-registered factories first, so their order matters. In the date
        // pattern the zeros after the dot are literal text, not a fraction field, and must appear
        // exactly as written.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapterFactory(new ArrayListAdapterFactory())
                .registerTypeAdapterFactory(new NorranexApiAdapterFactory())
                .registerTypeAdapterFactory(new EmptyAdapterFactory())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
                .create();

        apiConverter = new ApiConverter(gson);
    }

    /**
     * Nothing is sent until subscription, and each subscriber runs its own blocking request; the
     * outcome is dropped if the subscriber has already disposed.
     */
    public <T> Single<T> execute(ApiRequest<T> apiRequest) {
        return Single.defer(() -> Single.create(emitter -> {
            try {
                T result = executeSync(apiRequest);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(result);
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }));
    }

    public <T> T executeSync(ApiRequest<T> apiRequest) throws NorranexClientException {
        String requestId = UUID.randomUUID().toString();
        Call call = createNewCall(apiRequest, requestId);
        try {
            return parseResponse(apiRequest, call.execute(), requestId);
        } catch (NorranexClientException e) {
            Timber.e(e, "<- " + requestId + "; execute error");
            throw e;
        } catch (IOException e) {
            Timber.e(e, "<- " + requestId + "; execute error");
            // Transport failures such as timeouts become NetworkException, while client exceptions
            // caught above pass through unwrapped.
            throw new NetworkException("Network exception", e);
        } catch (Exception e) {
            Timber.e(e, "<- " + requestId + "; execute error");
            throw new NorranexClientException(e);
        }
    }

    /**
     * Only status 200 counts as success here: any other code, even 204, is read as text and thrown
     * as ApiConverter's exception. The body is closed on return, so toResponse must finish reading
     * it first.
     */
    private <T> T parseResponse(ApiRequest<T> apiRequest, Response rawResponse, final String requestId) throws Exception {
        try (ResponseBody responseBody = rawResponse.body()) {
            int code = rawResponse.code();

            if (code != 200) {
                String errorBody = responseBody != null ? responseBody.string() : null;
                throw apiConverter.handleAPIError(errorBody, code);
            }

            return apiConverter.toResponse(responseBody, apiRequest, requestId);
        }
    }

    private Call createNewCall(ApiRequest apiRequest, final String requestId) {
        Request request = apiConverter.toRequest(apiRequest, requestId);
        return okHttpClient.newCall(request);
    }
}
