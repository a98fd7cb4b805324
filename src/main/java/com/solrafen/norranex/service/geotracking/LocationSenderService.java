/*
 * Handles the two actions TrackingManager sends: "actionWrite" from its repeating alarm and
 * "actionClose" when a tracking task stops. Both push stored locations through
 * TrackingSynchronizer while the device is online, and are skipped when it is offline. The close
 * action also marks the session closed in the data source, but only when all three session extras
 * are present.
 */
package com.solrafen.norranex.service.geotracking;

import android.app.IntentService;
import android.content.Intent;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

public class LocationSenderService extends IntentService {

    private static final String TAG = LocationSenderService.class.getSimpleName();

    public LocationSenderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("Started");

        String action = intent.getAction();

        if ("actionWrite".equals(action) || "actionClose".equals(action)) {

            if (Utils.isConnected()) {
                TrackingSynchronizer.get().syncLocationToDynamoTable(this);
            } else {
                Timber.i("Cannot send coordinates. There is no connection to internet");
            }

            if ("actionClose".equals(action) && intent.hasExtra("sessionId") && intent.hasExtra("startTime") && intent.hasExtra("dataSourceId")) {
                String sessionId = intent.getStringExtra("sessionId");
                String startTime = intent.getStringExtra("startTime");
                // TrackingManager puts the data source id in as a string extra, so it is parsed to
                // an int here.
                int dataSourceId = Integer.parseInt(intent.getStringExtra("dataSourceId"));
                closeSessionId(sessionId, startTime, dataSourceId);
            }
        } else {
            Timber.e("Can't has action");
        }
    }

    /**
     * Builds the close query from the session values and runs it. Any failure is logged and
     * swallowed, so the session then stays open.
     */
    private void closeSessionId(String sessionId, String startTime, int dataSourceId) {
        try {
            UpdateDataQuery query = DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId, startTime, sessionId);
            DataSourceManager.getInstance().update(query);
        } catch (Exception e) {
            Timber.e(e, "close sessionId = %s", sessionId);
        }
    }
}
