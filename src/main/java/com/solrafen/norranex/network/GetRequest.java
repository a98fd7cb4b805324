/*
 * Runs one GET on an AsyncTask background thread and passes the body text back on the main thread.
 * doInBackground builds the URL, executes the call and either returns the body string or stores
 * the exception in a field. onPostExecute, which Android runs afterwards on the UI thread, reads
 * the result or that field and calls the handler's onSuccess or onError.
 */
package com.solrafen.norranex.network;

import android.os.AsyncTask;

import com.solrafen.norranex.interfaces.AsyncHandler;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

class GetRequest extends AsyncTask<Void, Void, String> {

    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private final AsyncHandler<String> handler;

    /**
     * Set on the background thread and read in onPostExecute; AsyncTask runs the two in that
     * order.
     */
    private Exception exception;

    public GetRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String url = uri;

        if (params != null) {
            String toAppend = params.toString();
            char separator = url.indexOf('?') != -1 ? '&' : '?';
            url += separator + toAppend;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        Timber.d("GET: " + url);

        String result = null;
        try {
            Call call = client.newCall(request);
            Response response = call.execute();
            ResponseBody body = response.body();

            // The status code is not checked, so an error page's body is returned as a normal
            // result.
            result = body.string();
            body.close();
        } catch (Exception e) {
            Timber.e(e);
            exception = e;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        // The handler gets at most one call. When the handler is null, or when there is neither a
        // result nor an exception, nothing is reported.
        if (s != null && handler != null) {
            handler.onSuccess(s);
        } else if (exception != null && handler != null) {
            handler.onError(exception);
        }
    }
}
