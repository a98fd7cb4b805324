/*
 * Holds the three storage settings (bucket label, bucket name, authenticated role ARN) and builds
 * them from a JSON object. Gson fills the fields from the "amazonS3Settings" member by matching
 * JSON keys to field names, so renaming a field changes which key it reads. When that member is
 * absent, fixed defaults are used instead.
 */
package com.solrafen.norranex.network.amazon;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

public class AmazonConfiguration {

    private String bucketLabel;
    private String bucketName;
    private String authenticatedRoleARN;

    public AmazonConfiguration() {
    }

    public AmazonConfiguration(String bucketLabel, String bucketName, String authenticatedRoleARN) {
        this.bucketLabel = bucketLabel;
        this.bucketName = bucketName;
        this.authenticatedRoleARN = authenticatedRoleARN;
    }

    public String getBucketLabel() {
        return bucketLabel;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getAuthenticatedRoleARN() {
        return authenticatedRoleARN;
    }

    /**
     * A present "amazonS3Settings" object that lacks one of the keys yields a configuration whose
     * matching field stays null, and no default is substituted for it.
     */
    public static AmazonConfiguration fromJson(JsonObject jsObject) throws JsonSyntaxException {

        AmazonConfiguration config;
        if (jsObject.has("amazonS3Settings")) {
            JsonElement amazonS3Settings = jsObject.get("amazonS3Settings");
            config = new GsonBuilder().serializeNulls().create().fromJson(amazonS3Settings, AmazonConfiguration.class);
        } else {
            config = new AmazonConfiguration("APP_STORAGE", "norranex-production", "arn:aws:iam::ACCOUNT_ID:role/Cognito_NorranexPlatformPoolAuth_DefaultRole");
        }
        Timber.d("fromJson = " + config.toString());
        return config;
    }

}
