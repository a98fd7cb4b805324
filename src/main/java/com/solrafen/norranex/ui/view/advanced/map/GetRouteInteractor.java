/*
 * Fetches the recorded positions of each tracking session from a DynamoDB table and turns them
 * into routes. load runs one blocking query per session id, in the order the request gives them.
 * Each query result is emitted as soon as it arrives, so routes show up one session at a time.
 * buildFlowable then converts each batch of items into a LatLng array, paired with its session id
 * in a RouteResponse.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.norranex.database.DynamoDbHelper;
import com.solrafen.norranex.network.amazon.AwsWrapper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class GetRouteInteractor extends Interactor<RouteRequest, RouteResponse> {

    public GetRouteInteractor(Scheduler jobScheduler, Scheduler uiScheduler) {
        super(jobScheduler, uiScheduler);
    }

    @Override
    protected Flowable<RouteResponse> buildFlowable(RouteRequest routeRequest) {
        // The subscribeOn nearest the source decides the thread, so the blocking queries in load
        // run on the job scheduler.
        return load(routeRequest).subscribeOn(getJobScheduler()).flatMap(queryResponse -> {
            List<Map<String, AttributeValue>> items = queryResponse.getDynamoItems();
            int size = items.size();
            LatLng[] route = new LatLng[size];
            for (int i = 0; i < size; i++) {
                Map<String, AttributeValue> item = items.get(i);
                AttributeValue latitude = item.get("latitude");
                AttributeValue longitude = item.get("longitude");
                String lat = DynamoDbHelper.stringFromAttribute(latitude);
                String lng = DynamoDbHelper.stringFromAttribute(longitude);
                // A point is only built when both coordinates are non-empty; any other non-numeric
                // text makes Double.parseDouble throw NumberFormatException, which ends the stream
                // through onError.
                if (!lat.isEmpty() && !lng.isEmpty()) {
                    route[i] = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                }
            }
            return Flowable.just(new RouteResponse(route, queryResponse.getSessionId()));
        });
    }

    private Flowable<QueryResponse> load(final RouteRequest routeRequest) {
        // BUFFER queues any results the subscriber has not yet requested, so no query result is
        // dropped.
        return Flowable.create(e -> {
            String tableName = routeRequest.getTableName();
            Iterable<String> sessionIdIterable = routeRequest.getSessionIdIterable();
            // Only these three attributes are requested from each item.
            List<String> attribute = Arrays.asList(new String[]{"sessionId", "latitude", "longitude"});
            for (String sessionId : sessionIdIterable) {
                AttributeValue value = DynamoDbHelper.attributeFromObject(sessionId);
                List<Map<String, AttributeValue>> items = AwsWrapper.get().queryDynamo(tableName, "sessionId", value, attribute);
                e.onNext(new QueryResponse(sessionId, items));
            }
            e.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    private static class QueryResponse {
        private String sessionId;
        private List<Map<String, AttributeValue>> dynamoItems;

        public QueryResponse(String sessionId, List<Map<String, AttributeValue>> dynamoItems) {
            this.sessionId = sessionId;
            this.dynamoItems = dynamoItems;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<Map<String, AttributeValue>> getDynamoItems() {
            return dynamoItems;
        }
    }

}
