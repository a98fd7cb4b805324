/*
 * A failure result built by from() out of a NetworkException. The constructor fixes success to
 * false, and failNextOnError skips every action after this one.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.utils.Utils;

/**
 * A task that could not reach the server; offline when the device had no connection, in which
 * case the submission waits in the outgoing queue.
 */
public class NetworkErrorActionResult extends ActionResult {
    private boolean offline;

    public NetworkErrorActionResult() {
        super(false);
    }

    public static NetworkErrorActionResult from(NetworkException e) {
        NetworkErrorActionResult result = new NetworkErrorActionResult();
        // Checks connectivity at the moment of the failure rather than reading the exception. A
        // request that failed while the device was connected therefore reports offline as false.
        result.offline = !Utils.isConnected();
        // Every network error gets the same no-connection text, whatever the exception says.
        result.setResult(Utils.getLocalString("noInternetConnection", "No internet connection"));
        return result;
    }

    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean failNextOnError() {
        return true;
    }
}
