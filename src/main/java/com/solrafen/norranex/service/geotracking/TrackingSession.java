/*
 * Carries the settings of one location-tracking session and serializes them through Android's
 * Parcel: identifiers, update and server-sync intervals, target table, start time, a notification
 * flag and a string-to-string data mapping. writeToParcel and the Parcel constructor must write
 * and read fields in the same order, since a Parcel holds no field names. To pass a session
 * through an Intent, putExtra marshals the parcel into a byte array under one fixed key, and
 * extractResult unmarshals those bytes and rebuilds the object through CREATOR.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TrackingSession implements Parcelable {

    /**
     * Intent extra key shared by putExtra, hasResult and extractResult; a round trip works only
     * while all three use it.
     */
    private final static String TRACKING_SESSION = "TRACKING_SESSION";

    /**
     * Reads in exactly the order writeToParcel writes: both long intervals come before
     * dynamoTableName, unlike the field declaration order, and swapping any read would shift every
     * later value.
     */
    protected TrackingSession(Parcel in) {
        sessionId = in.readString();
        controlId = in.readString();
        intervalUpdateMillis = in.readLong();
        synchServerIntervalMillis = in.readLong();
        dynamoTableName = in.readString();
        dataSourceId = in.readString();
        userId = in.readString();
        startTime = in.readString();
        showNotification = in.readByte() != 0;

        // The map is stored as its entry count followed by key, value pairs, so a mapping of two
        // entries reads the int 2 and then four strings.
        int sizeDataMapping = in.readInt();
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < sizeDataMapping; i++) {
            String key = in.readString();
            String value = in.readString();

            map.put(key, value);
        }
        dataMapping = map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(controlId);
        dest.writeLong(intervalUpdateMillis);
        dest.writeLong(synchServerIntervalMillis);
        dest.writeString(dynamoTableName);
        dest.writeString(dataSourceId);
        dest.writeString(userId);
        dest.writeString(startTime);
        dest.writeByte((byte) (showNotification ? 1 : 0));

        // Precondition: dataMapping must be non-null here, because its size is written first so
        // the reader knows how many key, value pairs follow.
        dest.writeInt(dataMapping.size());
        for (Map.Entry<String, String> values: dataMapping.entrySet()) {
            dest.writeString(values.getKey());
            dest.writeString(values.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackingSession> CREATOR = new Creator<TrackingSession>() {
        @Override
        public TrackingSession createFromParcel(Parcel in) {
            return new TrackingSession(in);
        }

        @Override
        public TrackingSession[] newArray(int size) {
            return new TrackingSession[size];
        }
    };

    private String sessionId;

    private String controlId;

    private long intervalUpdateMillis;

    private String dynamoTableName;

    private long synchServerIntervalMillis;

    private String dataSourceId;

    private String userId;

    private String startTime;

    /**
     * Extra per-session attributes, copied onto every location record stored for this session.
     */
    private HashMap<String, String> dataMapping;

    private boolean showNotification;

    public TrackingSession(String sessionId, String controlId, long intervalUpdateMillis,
                           long synchServerIntervalMillis, String dynamoTableName,
                           String dataSourceId, String userId, String startTime,
                           boolean showNotification, HashMap<String, String> dataMapping) {
        this.sessionId = sessionId;
        this.controlId = controlId;
        this.intervalUpdateMillis = intervalUpdateMillis;
        this.synchServerIntervalMillis = synchServerIntervalMillis;
        this.dynamoTableName = dynamoTableName;
        this.dataSourceId = dataSourceId;
        this.userId = userId;
        this.startTime = startTime;
        this.showNotification = showNotification;
        this.dataMapping = dataMapping;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getIntervalUpdateMillis() {
        return intervalUpdateMillis;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public long getSynchServerIntervalMillis() {
        return synchServerIntervalMillis;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStartTime() {
        return startTime;
    }

    public HashMap<String, String> getDataMapping() {
        return dataMapping;
    }

    /**
     * Determine if the intent carries an results
     */
    public static boolean hasResult(final Intent intent) {
        return intent != null && intent.hasExtra(TRACKING_SESSION);
    }

    /**
     * Retrieve a result from an intent.
     */
    public static TrackingSession extractResult(final Intent intent) {
        // Stays null when the intent is null or lacks the extra, so callers get null instead of an
        // exception.
        TrackingSession trackingSession = null;

        if (hasResult(intent)) {
            byte[] result = intent.getByteArrayExtra(TRACKING_SESSION);

            // A fresh Parcel is filled with the raw bytes, and the position is reset to 0
            // afterwards because unmarshall leaves it at the end of the data.
            Parcel p = Parcel.obtain();
            p.unmarshall(result, 0, result.length);
            p.setDataPosition(0);
            trackingSession = TrackingSession.CREATOR.createFromParcel(p);
        }

        return trackingSession;
    }

    public static void putExtra(Intent intent, TrackingSession value) {
        Parcel p = Parcel.obtain();
        // Stores the marshalled bytes, not the Parcelable itself, under TRACKING_SESSION;
        // extractResult reverses this.
        value.writeToParcel(p, 0);
        p.setDataPosition(0);

        intent.putExtra(TRACKING_SESSION, p.marshall());
    }
}
