/*
 * Sends one blocking POST built from RequestParams and reports the outcome as a SyncCallResult
 * instead of throwing. execute builds the body, adds the request id header and reads the whole
 * response as text. For a non-2xx status or a caught exception, processError and processException
 * fill the result with a code, message and exception. The body is a multipart form when any File
 * or InputStream value is present, and a URL-encoded form otherwise.
 */
package com.solrafen.norranex.network;

import android.webkit.MimeTypeMap;

import com.solrafen.norranex.network.exceptions.ErrorResponseParsingException;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiErrorCode;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.network.exceptions.NorranexClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PostRequest {

    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");

    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private final String requestId;

    private SyncCallResult callResult = null;

    @Deprecated
    public PostRequest(OkHttpClient client, String requestId, String uri, RequestParams params) {
        this.requestId = requestId;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    /**
     * Looks the type up by extension, e.g. "photo.jpg" gives "image/jpeg"; a name with no known
     * extension yields null.
     */
    static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private String getContentTypeFromFile(File file) {
        String name = file.getName();
        String contentType = getMimeType(name);
        // Blank covers both a null lookup and an empty string, so unknown or missing extensions
        // fall back to the generic binary type.
        if (StringUtils.isBlank(contentType)) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * Failures while building the body or from an invalid uri reach the caller, but everything
     * from sending onward is caught, so a normal return always carries a result set on that path.
     * A repeat call overwrites the same field.
     */
    protected SyncCallResult execute(){
        RequestBody requestBody = makeRequestBody();

        Request request = new Request.Builder()
                .post(requestBody)
                .addHeader("X-Request-Id", requestId)
                .url(uri)
                .build();


        try {
            Response response = client.newCall(request).execute();
            int code = response.code();

            // only the body is closed; closing a body-less Response would throw
            try (ResponseBody responseBody = response.body()) {

                // The body is read in full before the status check so the error path can parse it
                // too; it stays null when there is no body.
                String validResponse = null;

                if (responseBody != null) {
                    validResponse = responseBody.string();
                }


                // isSuccessful accepts any 2xx code, not just 200.
                if (!response.isSuccessful()) {
                    processError(code, validResponse);
                } else {
                    callResult = new SyncCallResult();
                    callResult.validResponse = validResponse;
                }
            }
        } catch (IOException e) {
            processException("Network exception", new NetworkException("Network exception", e));
        } catch (Exception e) {
            String message = e.getMessage();
            processException(message, new NorranexClientException(e));
        }
        return callResult;
    }

    /**
     * If building the API exception from the body fails for any reason, the raw body becomes the
     * message of an ErrorResponseParsingException under the unknown error code.
     */
    private void processError(int httpStatusCode, String errorBody){
        try {
            NorranexApiException apiException = NorranexApiExceptionHelper.fromResponse(errorBody, httpStatusCode);
            processException(apiException.getNorranexCode(), apiException.getMessage(), apiException);
        } catch (Exception e){
            processException(errorBody, new ErrorResponseParsingException(errorBody, e, httpStatusCode));
        }
    }

    /**
     * Failures that carry no server error code are reported under UNKNOWN_ERROR.
     */
    private void processException(String message, NorranexClientException ex) {
        processException(NorranexApiErrorCode.UNKNOWN_ERROR.apiCode, message, ex);
    }

    private void processException(int errorCode, String message, NorranexClientException ex) {
        callResult = new SyncCallResult();
        callResult.errorCode = errorCode;
        callResult.errorMessage = message;
        callResult.exception = ex;

    }

    /**
     * Both builders are filled in one pass and only one is used. Entries with a blank key or null
     * value are logged and skipped. Example: {name: "a"} yields the form body name=a, while {name:
     * "a", doc: File} yields multipart with the name part, the file part and an extra doc part.
     */
    private RequestBody makeRequestBody() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        boolean hasUriData = false;

        for (Map.Entry<String, Object> param : params.getParams().entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            if (StringUtils.isBlank(key) || value == null) {
                Timber.e("NULL in key name: " + params.toString());
                continue;
            }

            if (value instanceof File) {
                File file = (File) value;
                String contentType = getContentTypeFromFile(file);
                MediaType fileDataType = MediaType.parse(contentType);
                multipartBuilder.addFormDataPart(key, file.getName(), RequestBody.create(fileDataType, file));
                // Each file is followed by a second text part under the same key, whose value is
                // the key itself.
                multipartBuilder.addFormDataPart(key, key);
                hasUriData = true;
            } else if (value instanceof InputStream) {
                InputStream stream = (InputStream) value;
                // The key doubles as the part's file name, and the content is sent as
                // application/octet-stream.
                multipartBuilder.addFormDataPart(key, key, new InputStreamRequestBody(stream));
                hasUriData = true;
            } else {
                multipartBuilder.addFormDataPart(key, value.toString());
                formBuilder.add(key, value.toString());
            }
        }

        // binary parts require multipart encoding, otherwise a plain form is sent
        if (hasUriData) {
            // MultipartBody.Builder.build throws when no part was added; this path runs only after
            // a file or stream part, so it always has one.
            return multipartBuilder.build();
        }
        return formBuilder.build();
    }

    /**
     * Streams an InputStream as a binary body of unknown length. writeTo drains the stream from
     * its current position and does not close it, so the caller keeps ownership, and a stream can
     * be drained only once.
     */
    private static class InputStreamRequestBody extends RequestBody {

        private InputStream inputStream;

        public InputStreamRequestBody(InputStream initialInputStream) {
            this.inputStream = initialInputStream;
        }

        @Override
        public MediaType contentType() {
            return BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            IOUtils.copy(inputStream, sink.outputStream());
        }

    }
}
