package com.solrafen.norranex.network.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAmazonTokenCommand;

import java.io.IOException;

import timber.log.Timber;

/**
 * Keeps the storage configuration together with the app and device ids, and caches all five values
 * in a private SharedPreferences file. The five-argument constructor stores the given values and
 * overwrites the cache. The two-argument constructor only reads the cache back, leaving every
 * field null unless all five keys are present. getIdentity sends the app and device ids through
 * the requestor and parses the "result" object of the reply into an Identity.
 */
public class AmazonConfigurationProvider {

    /**
     * Null when the short constructor found an incomplete cache; the AwsWrapper constructor
     * rejects a provider in that state.
     */
    private AmazonConfiguration configuration;
    private final NewNorranexRequestor requestor;
    private String appDbId;
    private String deviceId;

    /**
     * Loading and saving both open the file through getSharedPreferences, so they always use this
     * one file.
     */
    private final String DEFAULT_SHAREDPREFERENCES_NAME = "AmazonCachingConfigurationProvider";

    public AmazonConfigurationProvider(Context context, NewNorranexRequestor requestor) {
        this.requestor = requestor;
        loadCachedCredentials(context);
    }

    public AmazonConfigurationProvider(Context context,
                                       AmazonConfiguration amazonConfiguration,
                                       NewNorranexRequestor requestor,
                                       String appDbId,
                                       String deviceId) {
        this.configuration = amazonConfiguration;
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.deviceId = deviceId;
        // Must run after the fields are assigned, because saveCredentials writes whatever the
        // fields hold at that moment.
        saveCredentials(context);
    }

    /**
     * Performs a blocking request on the calling thread, and an IOException from the requestor
     * propagates to the caller.
     */
    public Identity getIdentity() throws IOException {
        GetAmazonTokenCommand command = new GetAmazonTokenCommand.Builder(appDbId, deviceId).build();
        String json = requestor.getAmazonToken(command);
        return fromJson(json);
    }

    /**
     * Expects a reply shaped like {"result": {"identityId": ..., "token": ...}}. Malformed text
     * throws JsonSyntaxException, and a top level that is not an object makes getAsJsonObject
     * throw IllegalStateException.
     */
    protected Identity fromJson(String json) throws JsonSyntaxException {
        JsonParser parser = new JsonParser();
        JsonObject jsObject = parser.parse(json).getAsJsonObject();
        jsObject = jsObject.getAsJsonObject("result");
        Identity identity = new GsonBuilder().serializeNulls().create().fromJson(jsObject, Identity.class);
        Timber.d("fromJson = " + identity.toString());
        return identity;
    }

    public AmazonConfiguration getConfiguration() {
        return configuration;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private void loadCachedCredentials(Context context) {
        Timber.d("Loading credentials from SharedPreferences");
        SharedPreferences sp = getSharedPreferences(context);
        boolean hasAppDbId = sp.contains("appDbId");
        boolean hasDeviceId = sp.contains("deviceId");
        boolean hasBucketLabel = sp.contains("bucketLabel");
        boolean hasBucketName = sp.contains("bucketName");
        boolean hasAuthenticatedRoleARN = sp.contains("authenticatedRoleARN");
        // The cache is used all or nothing: if any one of the five keys is missing, none of the
        // fields is touched.
        if (hasAppDbId && hasDeviceId && hasBucketLabel && hasBucketName && hasAuthenticatedRoleARN) {
            appDbId = sp.getString("appDbId", null);
            deviceId = sp.getString("deviceId", null);
            String authenticatedRoleARN = sp.getString("authenticatedRoleARN", null);
            String bucketLabel = sp.getString("bucketLabel", null);
            String bucketName = sp.getString("bucketName", null);
            configuration = new AmazonConfiguration(bucketLabel, bucketName, authenticatedRoleARN);
        } else {
            Timber.d("No valid credentials found in SharedPreferences");
        }
    }

    private void saveCredentials(Context context) {
        Timber.d("Save credentials to SharedPreferences");
        SharedPreferences sp = getSharedPreferences(context);
        // The old cache is wiped first, so if any of the values below is null the file ends up
        // empty and the next load finds nothing.
        sp.edit().clear().apply();
        // A null bucket value passed to putString acts as a removal in SharedPreferences, so the
        // next load treats the cache as incomplete.
        if (configuration != null && appDbId != null && deviceId != null) {
            sp.edit()
                    .putString("appDbId", appDbId)
                    .putString("deviceId", deviceId)
                    .putString("bucketLabel", configuration.getBucketLabel())
                    .putString("bucketName", configuration.getBucketName())
                    .putString("authenticatedRoleARN", configuration.getAuthenticatedRoleARN())
                    .apply();
        }
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(DEFAULT_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gson sets these two fields from the keys of the same names, and
     * NorranexCognitoIdentityProvider reads them directly.
     */
    public class Identity {
        String identityId;
        String token;
    }
}
