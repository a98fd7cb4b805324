/*
 * Runs a PostRequest on an AsyncTask background thread and passes its outcome to an AsyncHandler
 * on the main thread: the response text on success, the stored exception otherwise.
 */
package com.solrafen.norranex.network;

import android.os.AsyncTask;

import com.solrafen.norranex.interfaces.AsyncHandler;

@Deprecated
public class PostRequestAsync extends AsyncTask<Void, Void, SyncCallResult> {

    private final AsyncHandler<String> handler;
    private final PostRequest postRequest;

    public PostRequestAsync(PostRequest postRequest, AsyncHandler<String> handler) {
        this.postRequest = postRequest;
        this.handler = handler;
    }

    @Override
    protected SyncCallResult doInBackground(Void... params) {
        return postRequest.execute();
    }

    @Override
    protected void onPostExecute(SyncCallResult syncCallResult) {
        super.onPostExecute(syncCallResult);

        // If execute threw instead of returning a result, this callback is never reached.
        if (!syncCallResult.hasError()) {
            handler.onSuccess(syncCallResult.validResponse);
        } else {
            handler.onError(syncCallResult.exception);
        }
    }
}
