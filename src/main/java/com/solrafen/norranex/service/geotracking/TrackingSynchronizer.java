/*
 * Uploads location records collected in the local database to their DynamoDB tables and deletes
 * each uploaded batch locally. A single shared instance holds an atomic flag so only one sync runs
 * at a time, and a call made while another is running returns true at once.
 * syncLocationToDynamoTable walks pending records table by table, cuts each table's records into
 * chunks of 25 and hands each chunk to sendLocationToDynamoTable, which turns records into put
 * requests and returns the chunk only when the batch write reported no failure.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.google.common.collect.Lists;
import com.solrafen.norranex.database.DynamoDbHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationRecord;
import com.solrafen.norranex.network.amazon.AwsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class TrackingSynchronizer {

    private static TrackingSynchronizer TRACKING_SYNCHRONIZER;

    private final AtomicBoolean isSyncInProgress = new AtomicBoolean(false);

    /**
     * Lazily creates the instance, checking again inside the class lock so two threads racing on
     * the first call build only one.
     */
    public static TrackingSynchronizer get() {
        if (TRACKING_SYNCHRONIZER == null) {
            synchronized (TrackingSynchronizer.class) {
                if (TRACKING_SYNCHRONIZER == null) {
                    TRACKING_SYNCHRONIZER = new TrackingSynchronizer();
                }
            }
        }

        return TRACKING_SYNCHRONIZER;
    }

    private TrackingSynchronizer() { }

    public boolean syncLocationToDynamoTable(Context context) {
        // Atomically claims the flag; if another call holds it, this one skips the sync and
        // reports success.
        if (!isSyncInProgress.compareAndSet(false, true)) {
            return true;
        }

        boolean success = true;
        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(context);
        try {
            List<GeotrackingLocationRecord> dynamoTableNameSet = helper.getCollectedDynamoTableNameIn();

            for (GeotrackingLocationRecord item: dynamoTableNameSet) {
                String dynamoTableName = item.getDynamoTableName();

                if (dynamoTableName == null) {
                    continue;
                }

                List<GeotrackingLocationRecord> collectedLocations = helper.getCollectedLocationsForTable(dynamoTableName);
                // Chunks of 25 match DynamoDB's limit for one batch write; for example 60 records
                // become chunks of 25, 25 and 10.
                List<List<GeotrackingLocationRecord>> partitionedLocations = Lists.partition(collectedLocations, 25);

                for (List<GeotrackingLocationRecord> partition: partitionedLocations) {
                    List<GeotrackingLocationRecord> result = sendLocationToDynamoTable(dynamoTableName, partition);

                    // Only chunks the service accepted are deleted locally; a failed chunk stays
                    // in the database for a later sync.
                    if (result != null) {
                        helper.remove(result);
                    }
                }
            }
        } catch(Exception e) {
            // Any exception stops the remaining chunks and tables; chunks already removed stay
            // removed and the call returns false.
            success = false;
            Timber.e(e, "On retreiving collected coordinates ");
        } finally {
            helper.close();
        }

        // Cleared after the helper is closed so the next call can sync again.
        isSyncInProgress.set(false);

        return success;
    }

    private List<GeotrackingLocationRecord> sendLocationToDynamoTable(String tableName, List<GeotrackingLocationRecord> locations) throws AmazonClientException {
        // An empty chunk sends nothing and returns null, which the caller treats as nothing to
        // delete.
        if (locations.isEmpty()) {
            return null;
        }

        List<WriteRequest> writeRequestList = new ArrayList<>();

        for (GeotrackingLocationRecord rec : locations) {
            Map<String, AttributeValue> row = new HashMap<>();

            row.put("sessionId", DynamoDbHelper.attributeFromObject(rec.getSessionId()));
            row.put("latitude", DynamoDbHelper.attributeFromObject(rec.getLatitude()));
            row.put("longitude", DynamoDbHelper.attributeFromObject(rec.getLongitude()));
            row.put("time", DynamoDbHelper.attributeFromObject(rec.getUtcTime()));
            row.put("accuracy", DynamoDbHelper.attributeFromObject(rec.getAccuracy()));
            row.put("speed", DynamoDbHelper.attributeFromObject(rec.getSpeed()));

            // Data-mapping entries with null or empty values are left out; because they are put
            // after the fixed attributes, a key such as speed would replace the fixed value.
            Map<String, String> values = rec.getDataMapping();
            if (values != null && !values.isEmpty()) {
                for (Map.Entry<String, String> entry: values.entrySet()) {
                    String data = entry.getValue();

                    if (data == null || data.isEmpty()) {
                        continue;
                    }
                    row.put(entry.getKey(), DynamoDbHelper.attributeFromObject(data));
                }
            }

            PutRequest putRequest = new PutRequest().withItem(row);
            WriteRequest writeRequest = new WriteRequest(putRequest);
            writeRequestList.add(writeRequest);
        }

        // A non-null failed batch means the write did not fully succeed; its exception is logged
        // and null is returned so no records are deleted.
        AwsWrapper.FailedBatch failedBatch = AwsWrapper.get().batchWriteToDynamoTable(tableName, writeRequestList);
        if (failedBatch != null) {
            Exception exc = failedBatch.getException();
            Timber.e(exc, "batchWriteToDynamoTable: " + exc.getMessage());
            return null;
        }

        return locations;
    }
}
