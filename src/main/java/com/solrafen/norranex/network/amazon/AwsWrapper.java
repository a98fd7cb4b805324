/*
 * Process-wide holder of S3 and DynamoDB clients that sign requests with Cognito-derived
 * credentials taken from an AmazonConfigurationProvider. init builds the instance at once, while
 * loadCachingConfiguration only prepares a provider from cached preferences so that get() can
 * build the instance lazily. get() throws if neither has run. The instance builds S3 keys for
 * uploaded content, uploads files as publicly readable with progress callbacks, pages through
 * DynamoDB queries, and writes batches in groups of 25, resending unprocessed items a limited
 * number of times.
 */
package com.solrafen.norranex.network.amazon;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.utils.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AwsWrapper {

    /**
     * Used by get() only when no instance exists yet, and init replaces both this provider and the
     * instance.
     */
    private static AmazonConfigurationProvider configurationProvider;

    private static AwsWrapper AWS_WRAPPER = null;

    public static synchronized void init(AmazonConfigurationProvider configurationProvider) {
        AwsWrapper.configurationProvider = configurationProvider;
        AWS_WRAPPER = new AwsWrapper(configurationProvider);
    }

    /**
     * An instance that already exists is kept, so this provider takes effect only if get() has not
     * built one yet.
     */
    public static synchronized void loadCachingConfiguration(Context context) {
        NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
        configurationProvider = new AmazonConfigurationProvider(context, requestor);
    }

    /**
     * Double-checked under the class lock so that concurrent first calls build only one instance,
     * and it throws IllegalStateException when no provider has been set.
     */
    public static AwsWrapper get() {
        if (AWS_WRAPPER == null) {
            synchronized(AwsWrapper.class) {
                if (AWS_WRAPPER == null) {
                    if (configurationProvider != null) {
                        AWS_WRAPPER = new AwsWrapper(configurationProvider);
                    } else {
                        throw new IllegalStateException("Call init first");
                    }
                }
            }
        }
        return AWS_WRAPPER;
    }

    private final AmazonConfiguration configuration;
    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;


    /**
     * Throws IllegalArgumentException when the provider has no configuration, which is the case
     * after the short provider constructor finds an incomplete cache.
     */
    AwsWrapper(AmazonConfigurationProvider configurationProvider) {
        configuration = configurationProvider.getConfiguration();
        if (configuration == null) {
            throw new IllegalArgumentException("AmazonConfigurationProvider is null");
        }

        NorranexCognitoIdentityProvider cip =
                new NorranexCognitoIdentityProvider(configurationProvider);
        // The AWS services are reached at the endpoints of the settings (string resources).
        Context context = NorranexApplication.getContext();
        // The STS client has no credentials of its own; CognitoCredentialsProvider uses it with
        // the token from cip to obtain credentials for the authenticated role, and the
        // unauthenticated role is null.
        AWSSecurityTokenServiceClient stsClient = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        stsClient.setEndpoint(context.getString(R.string.stsEndpoint));
        CognitoCredentialsProvider credentialsProvider = new CognitoCredentialsProvider(cip, null, configuration.getAuthenticatedRoleARN(), stsClient);
        // Up to 5 connections, 6 retries and a 30000 ms socket timeout over HTTPS, applied to the
        // S3 client only.
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxConnections(5);
        clientConfig.setMaxErrorRetry(6);
        clientConfig.setSocketTimeout(30 * 1000);
        clientConfig.setProtocol(Protocol.HTTPS);

        ApacheHttpClient apacheHttpClient = new ApacheHttpClient(clientConfig);

        s3Client = new AmazonS3Client(credentialsProvider, clientConfig, apacheHttpClient);
        // The DynamoDB client gets the SDK's default client configuration rather than
        // clientConfig.
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        s3Client.setEndpoint(context.getString(R.string.s3Endpoint));
        dynamoClient.setEndpoint(context.getString(R.string.dynamoEndpoint));
    }

    /**
     * Builds the object key as label/user/appDbId/type/control/file. For example, label "L",
     * userId -1, appDbId "A1", PDF_REPORT, control "c" and file "r.pdf" give
     * "L/ANONYMOUS/A1/PdfReports/c/r.pdf".
     */
    public String getResourceUrl(final int userId, final String appDbId, final ContentType uploadContentType, final String controlName, final String fileName) {
        String bucketLabel = configuration.getBucketLabel();

        String type = getSubfolderToType(uploadContentType);
        final String user = (-1 == userId) ? "ANONYMOUS" : String.valueOf(userId);
        return bucketLabel + "/" + user + "/" + appDbId + "/" + type + "/" + controlName + "/" + getFileName(uploadContentType, fileName);
    }

    /**
     * IMAGE and PHOTO_SET share a folder, and every content type not listed here throws, so new
     * upload types need a case.
     */
    private String getSubfolderToType(ContentType uploadContentType) {
        String type;
        switch (uploadContentType) {
            case PDF_REPORT:
                type = "PdfReports";
                break;
            case IMAGE:
            case PHOTO_SET:
                type = "UserImages";
                break;
            case AUDIO:
                type = "Audio";
                break;
            case VIDEO:
                type = "Video";
                break;
            default:
                throw new IllegalArgumentException("cannot upload content with type " + uploadContentType);
        }
        return type;
    }

    /**
     * Only image types have the name changed, by FileUtils adding "_orig" relative to the "."
     * separator; all other types keep the original name.
     */
    private String getFileName(ContentType contentType, String originalFileName) {
        final boolean isImage = ContentType.PHOTO_SET.equals(contentType) ||
                ContentType.IMAGE.equals(contentType);
        return isImage ? FileUtils.addPostfixToFileName(originalFileName, ".", "_orig") :
                originalFileName;
    }

    /**
     * The configured bucket name selects the bucket, while the label only forms the key prefix in
     * getResourceUrl.
     */
    public URL uploadFile(String resourceUrl, File srcFile, final UploadProgressListener progressListener) throws NetworkException {
        return uploadFile(configuration.getBucketName(), resourceUrl, srcFile, progressListener);
    }

    public URL uploadFile(String bucketName, String resourceUrl, File srcFile, final UploadProgressListener progressListener) throws NetworkException {
        final long dataSize = srcFile.length();
        // The object is stored with a PublicRead ACL, so the URL returned at the end is a plain,
        // unsigned URL.
        final PutObjectRequest request = new PutObjectRequest(bucketName, resourceUrl, srcFile)
                .withCannedAcl(CannedAccessControlList.PublicRead);
        if (progressListener != null) {
            request.setGeneralProgressListener(new ProgressListener() {
                // Keeps a running total because each event carries only the bytes since the
                // previous event, and a new listener per request starts every upload at 0.
                private long allTransferedBytes = 0;

                @Override
                public void progressChanged(ProgressEvent progressEvent) {

                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.STARTED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
                            break;
                        case ProgressEvent.COMPLETED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
                            break;
                        case ProgressEvent.CANCELED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
                            break;
                        default:
                            // Every event other than start, completion and cancellation counts as
                            // progress, with its bytes added and reported against the length read
                            // before the upload began.
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                            break;
                    }
                }
            });
        }
        try {
            // Synchronous call. Only AmazonClientException is wrapped into NetworkException, and
            // other runtime exceptions pass through.
            s3Client.putObject(request);
        } catch (AmazonClientException e) {
            throw new NetworkException("Cannot upload file", e);
        }
        return s3Client.getUrl(bucketName, resourceUrl);
    }

    /**
     * Equality query on one key column, up to 400 items per page, with consistent reads.
     * Projections are joined with ", ", and a null or empty list returns all attributes. The loop
     * follows LastEvaluatedKey until it is null, so every match is held in memory, and service
     * errors propagate.
     */
    public List<Map<String, AttributeValue>> queryDynamo(String tableName, String columnName, AttributeValue value, List<String> projections) throws AmazonClientException {
        Map<String, Condition> condition = new HashMap<String, Condition>();

        condition.put(columnName, new Condition()
                .withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(value));

        QueryRequest queryRequest = new QueryRequest()
                .withTableName(tableName)
                .withKeyConditions(condition)
                .withLimit(400)
                .withConsistentRead(true)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);

        if (projections != null && !projections.isEmpty()) {
            queryRequest.setProjectionExpression(TextUtils.join(", ", projections));
        }
        List<Map<String, AttributeValue>> result = new ArrayList<>();
        Map<String, AttributeValue> lastKey = null;
        do {
            // On the first pass the start key is null, so the query begins at the start of the key
            // range.
            queryRequest = queryRequest.withExclusiveStartKey(lastKey);
            QueryResult queryResult = dynamoClient.query(queryRequest);
            result.addAll(queryResult.getItems());
            lastKey = queryResult.getLastEvaluatedKey();
        } while (null != lastKey);
        return result;
    }


    //Write Items  ----------------------------------------------------------------------------------------------------------------------------------
    public FailedBatch batchWriteToDynamoTable(String tableName, List<WriteRequest> writeRequests) {

        // An empty list returns a FailedBatch carrying only an exception, because a null return
        // means every request was written.
        if (writeRequests.isEmpty()) {
            FailedBatch failedBatch = new FailedBatch();
            failedBatch.setException(new RuntimeException("WriteRequests collection is empty"));
            return failedBatch;
        } else {
            //The maximum number of items that can be updated (including put and delete operations) is 25 for each operation.
            final List<List<WriteRequest>> writePartitions = Lists.partition(ImmutableSet.copyOf(writeRequests).asList(), 25);

            Map<String, List<WriteRequest>> requestItems;

            // The groups come from a de-duplicated copy of the requests, since ImmutableSet drops
            // equal ones and keeps first-seen order, so 60 distinct requests give groups of 25, 25
            // and 10. Groups are sent in order, and the first failure returns at once, so later
            // groups are never sent and do not appear in the result.
            for (List<WriteRequest> writePartition : writePartitions) {
                requestItems = new HashMap<>();
                requestItems.put(tableName, writePartition);
                FailedBatch failedBatch = doBatchWriteItemWithRetry(requestItems);
                if (failedBatch != null) {
                    return failedBatch;
                }
            }
            return null;
        }
    }

    /**
     * Makes at most 3 attempts, and after each one only the unprocessed requests are resent, right
     * away. For example, if 5 are left after attempt 1, 2 after attempt 2 and 1 after attempt 3, a
     * FailedBatch holding that 1 request is returned. An exception in any attempt returns the
     * requests of that attempt.
     */
    private FailedBatch doBatchWriteItemWithRetry(Map<String, List<WriteRequest>> requestItems) {

        BatchWriteItemResult result;

        for (int requestCount = 1; ; requestCount++) {

            Timber.d("Making the request. Retries = " + (requestCount - 1));

            try {
                final BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
                        .withRequestItems(requestItems)
                        .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
                result = dynamoClient.batchWriteItem(batchWriteItemRequest);
            } catch (Exception e) {
                FailedBatch failedBatch = new FailedBatch();
                failedBatch.setUnprocessedItems(requestItems);
                failedBatch.setException(e);
                return failedBatch;
            }

            Map<String, List<WriteRequest>> unprocessedItems = result.getUnprocessedItems();

            Timber.d("Unprocessed Put and Delete requests: \n" + result.getUnprocessedItems());

            // An empty unprocessed map means everything in this attempt was written.
            if (unprocessedItems.size() <= 0) {
                return null;
            }

            // requestCount counts the attempts made so far, so this check ends the loop after the
            // third attempt.
            if (requestCount >= 3) {
                FailedBatch failedBatch = new FailedBatch();
                failedBatch.setUnprocessedItems(unprocessedItems);
                failedBatch.setException(new RuntimeException("The number of repetitions of requests exceeded"));
                return failedBatch;
            }

            requestItems = unprocessedItems;
        }
    }

    /**
     * Flattens per-table unprocessed requests into one list and carries the exception that ended
     * the batch.
     */
    public static class FailedBatch {
        private List<WriteRequest> unprocessedItems = new ArrayList<>();
        private Exception exception;

        public FailedBatch() {
        }

        /**
         * Appends rather than replaces, so repeated calls accumulate requests from every table in
         * the map.
         */
        public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) {
            for (String key : unprocessedItems.keySet()) {
                List<WriteRequest> o = unprocessedItems.get(key);
                this.unprocessedItems.addAll(o);
            }
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return this.exception;
        }
    }

}
