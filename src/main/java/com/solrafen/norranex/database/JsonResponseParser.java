/*
 * Turns raw API response bodies into result objects: data source select, add, update and remove
 * results, shared report lists, reviews, the app version, localization strings and custom command
 * results. Most methods read with org.json, while parseAffectedPrimaryKeys and
 * parseAppVersionResponse use Gson's tree model. Several parsers accept a field that holds either
 * one object or an array, and wrap a lone object into a one-element array so a single loop handles
 * both shapes. parsePackedRequestResult ties the data source parsers together: it takes each query
 * id's sub-object from a batched response and hands it to the parser for that query's class. All
 * methods are static and keep no state between calls.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.network.transferobjects.Review;
import com.solrafen.norranex.network.transferobjects.User;
import com.solrafen.norranex.ui.view.BusinessReviews;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.values.SValue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {


    /**
     * Builds a select result from a body whose "list" object carries "total" and "item". A body
     * without "list" is treated as a single-value answer instead. Each key of each item is passed
     * twice to DataSourceUtils, once to fill the item's values and once to fill aggregates.
     * JSONException comes from bodies that are not JSON or lack these fields.
     */
    public static DataSourceSelectResult parseDsResponse(DataSource dataSource, String rawData, Aggregates aggregates) throws JSONException {
        DataSourceSelectResult result = new DataSourceSelectResult();

        JSONObject jsonDsResponse = new JSONObject(rawData);
        if (!jsonDsResponse.has("list")) {
            return parseSingleValueResponse(dataSource, rawData);
        }
        JSONObject list = jsonDsResponse.getJSONObject("list");
        // "total" is stored before the item check, so a response with no items still reports its
        // count. Integer.parseInt throws NumberFormatException when the text is not a whole
        // number.
        int total = Integer.parseInt(list.getString("total"));
        result.setTotal(total);

        // isNull is true when "item" is absent as well as when it is JSON null. In either case the
        // result is marked unsuccessful and no item list is set.
        if (list.isNull("item")) {
            result.setSuccess(false);
            return result;
        } else {
            result.setSuccess(true);
        }

        JSONArray jsonItems;
        Object itemOrItems = list.get("item");
        // A single record can arrive as a plain object rather than an array. Wrapping it lets the
        // loop below treat both shapes alike.
        if (itemOrItems instanceof JSONObject) {
            jsonItems = new JSONArray();
            jsonItems.put(itemOrItems);
        } else {
            jsonItems = (JSONArray) itemOrItems;
        }
        List<DatasourceItem> datasourceItems = new ArrayList<DatasourceItem>();
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            DatasourceItem item = new DatasourceItem();
            // Every item is tagged with the data source id before its fields are filled.
            item.setDataSourceId(dataSource.getId());
            for (Iterator keyIterator = jsonItem.keys(); keyIterator.hasNext(); ) {
                String key = (String) keyIterator.next();
                DataSourceUtils.fillDataSourceItem(dataSource, item, key, jsonItem.getString(key));
                DataSourceUtils.fillAggregateDataSourceItem(dataSource, item, aggregates, key, jsonItem.getString(key));
            }
            datasourceItems.add(item);
        }
        result.setItems(datasourceItems);

        return result;
    }

    /**
     * Handles bodies shaped as {"result":{"value":...}}. An "Error:<n>" value or the text
     * "_nodata_" gives total 0 and no items. Any other text becomes one item whose "result" value
     * holds that text. For example, "Error:404" gives error code 404 and total 0, while "42" gives
     * total 1 with one item holding "42".
     */
    private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String rawData) throws JSONException {
        DataSourceSelectResult result = new DataSourceSelectResult();
        JSONObject jsonDsResponse = new JSONObject(rawData);
        String resultStr = jsonDsResponse.getJSONObject("result").getString("value");
        DatasourceItem item = new DatasourceItem();
        int errorCode = parseErrorCode(resultStr);
        result.setErrorCode(errorCode);
        item.setDataSourceId(dataSource.getId());
        if (errorCode != 0 || "_nodata_".equals(resultStr)) {
            result.setTotal(0);
        } else {
            result.setTotal(1);
            SValue value = new SValue();
            value.setTextValue(resultStr);
            item.getValues().put("result", value);
            result.getItems().add(item);
        }

        return result;
    }

    /**
     * Success means at least one primary key came back. See parseAffectedPrimaryKeys for the
     * response shapes it accepts.
     */
    public static DataSourceRemoveResult parseDsRemoveResult(String rawData) throws JsonParseException {
        DataSourceRemoveResult dsRemoveResult = new DataSourceRemoveResult();
        List<String> affectedPrimaryKeys = parseAffectedPrimaryKeys(rawData);
        dsRemoveResult.setSuccess(!affectedPrimaryKeys.isEmpty());
        dsRemoveResult.setAffectedPrimaryKeys(affectedPrimaryKeys);
        return dsRemoveResult;

    }

    /**
     * Follows the same rule as the remove parser: success means the affected key list is not
     * empty.
     */
    public static DataSourceUpdateResult parseDsUpdateResult(String rawData) throws JsonParseException {
        DataSourceUpdateResult dsUpdateResult = new DataSourceUpdateResult();
        List<String> affectedPrimaryKeys = parseAffectedPrimaryKeys(rawData);
        dsUpdateResult.setSuccess(!affectedPrimaryKeys.isEmpty());
        dsUpdateResult.setAffectedPrimaryKeys(affectedPrimaryKeys);
        return dsUpdateResult;
    }

    /**
     * Success is decided only by the presence of "norranex_primary_key". No error text is read.
     */
    public static DataSourceAddResult parseDsAddResult(String rawData) throws JSONException {
        DataSourceAddResult dsAddResult = new DataSourceAddResult();
        JSONObject jsonDsAddResponse = new JSONObject(rawData);
        if (jsonDsAddResponse.has("norranex_primary_key")) {
            // The key is read from a nested {"value":...} object, so a bare string under
            // "norranex_primary_key" throws JSONException.
            String stringVal = jsonDsAddResponse.getJSONObject("norranex_primary_key").getString("value");
            dsAddResult.setSuccess(true);
            dsAddResult.setNorranexPrimaryKey(stringVal);
        } else {
            dsAddResult.setSuccess(false);
        }
        return dsAddResult;
    }

    /**
     * Reads "response.report" as either one object or an array of them. A body without "response"
     * or without "report" yields an empty list. Each report needs "reportName", "reportUrl" and
     * "reportContentType", or JSONException is thrown.
     */
    public static List<SharedReport> parseShareReportResponse(String rawData) throws JSONException {
        List<SharedReport> reports = new ArrayList<SharedReport>();
        JSONObject jsonShareReportResponse = new JSONObject(rawData);
        if (!jsonShareReportResponse.has("response")) {
            return reports;
        }

        JSONObject response = jsonShareReportResponse.getJSONObject("response");

        if (response == null || !response.has("report")) {
            return reports;
        }

        JSONArray jsonReports = null;
        Object jsonReportsObj = response.get("report");

        if (jsonReportsObj instanceof JSONObject) {
            jsonReports = new JSONArray();
            jsonReports.put(jsonReportsObj);
        } else if (jsonReportsObj instanceof JSONArray) {
            jsonReports = (JSONArray) jsonReportsObj;
        }

        for (int i = 0; i < jsonReports.length(); i++) {
            JSONObject jsonReport = jsonReports.getJSONObject(i);
            SharedReport sharedReport = new SharedReport();
            sharedReport.name = jsonReport.getString("reportName");
            sharedReport.url = jsonReport.getString("reportUrl");
            sharedReport.type = SharedReport.Type.fromValue(jsonReport.getString("reportContentType"));
            // A report with no "isComplete" flag counts as complete.
            sharedReport.isComplete = !jsonReport.has("isComplete") || jsonReport.getBoolean("isComplete");
            // A missing "reportId" becomes an empty string rather than null.
            sharedReport.reportId = jsonReport.has("reportId") ? jsonReport.getString("reportId") : "";
            reports.add(sharedReport);
        }
        return reports;
    }

    /**
     * Returns result.downloadUrl. A result object without that key throws a plain Exception, while
     * a missing "result" throws JSONException.
     */
    public static String parseLinkResponse(String rawData) throws Exception {
        JSONObject result = new JSONObject(rawData).getJSONObject("result");
        if (!result.has("downloadUrl")) {
            throw new Exception("Make PDF error");
        }
        return result.getString("downloadUrl");
    }


    /**
     * Requires a "reviews" object holding "total" and "averageRating". The review list is always
     * set, and stays empty when "review" is absent. Each review needs date, rating, text and a
     * user object with email, id, locationName and name, or JSONException is thrown.
     */
    public static BusinessReviews parseReviews(String rawData) throws JSONException {
        BusinessReviews result = new BusinessReviews();

        JSONObject reviews = new JSONObject(rawData).getJSONObject("reviews");

        result.setTotalReviews(reviews.getInt("total"));
        result.setAverageRating(reviews.getDouble("averageRating"));

        result.setReviews(new ArrayList<Review>());
        if (reviews.has("review")) {

            JSONArray jsonReviews;
            Object jsonReviewsIterator = reviews.get("review");
            if (jsonReviewsIterator instanceof JSONObject) {
                jsonReviews = new JSONArray();
                jsonReviews.put(jsonReviewsIterator);
            } else {
                jsonReviews = (JSONArray) jsonReviewsIterator;
            }


            for (int i = 0; i < jsonReviews.length(); i++) {
                JSONObject review = jsonReviews.getJSONObject(i);

                Review entity = new Review();
                entity.setDate(review.getString("date"));
                entity.setRating(review.getString("rating"));
                entity.setText(review.getString("text"));

                User user = new User();

                JSONObject userObject = review.getJSONObject("user");
                user.setEmail(userObject.getString("email"));
                user.setId(userObject.getString("id"));
                user.setLocationName(userObject.getString("locationName"));
                user.setName(userObject.getString("name"));

                entity.setUser(user);

                result.getReviews().add(entity);
            }

        }

        return result;
    }

    public static boolean isAddReviewSuccess(String rawData) throws JSONException {
        // Only checks for a top-level "review" key; its content is not read.
        return new JSONObject(rawData).has("review");
    }

    /**
     * Returns the integer after the "Error:" prefix. It returns 0 when the prefix is missing or
     * the rest does not parse. For example, "Error:12" gives 12, "Error:x" gives 0 and "OK" gives
     * 0.
     */
    public static int parseErrorCode(String resultString) {
        int errorCode = 0;
        if (resultString.startsWith("Error:")) {
            try {
                errorCode = Integer.parseInt(resultString.substring("Error:".length()));
            } catch (NumberFormatException nfe) {
                errorCode = 0;
            }
        }
        return errorCode;
    }

    /**
     * Returns result.value, or an empty string when the body is not JSON or that path is missing.
     */
    public static String parseVerifyOAuth(String rawData) {
        try {
            return new JSONObject(rawData).getJSONObject("result").getString("value");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Accepts "result.id", or "result.value" when there is no "id", as either a JSON array or a
     * comma-separated string. For example "a,b" gives [a, b]. An empty string gives an empty
     * list, so callers treat it as no key affected.
     */
    public static List<String> parseAffectedPrimaryKeys(String rawData) throws JsonParseException {
        JsonElement resp = new JsonParser().parse(rawData);
        if (!resp.isJsonObject()) {
            throw new JsonParseException("Failed parsing response: " + rawData);
        }
        // Gson returns null here when "result" is absent, which the check below turns into a
        // JsonParseException.
        JsonObject result = resp.getAsJsonObject().getAsJsonObject("result");
        if (result == null) {
            throw new JsonParseException("Response does not contain \"result\" element: " + rawData);
        }
        JsonElement e;
        if (result.has("id")) {
            e = result.get("id");
        } else if (result.has("value")) {
            e = result.get("value");
        } else {
            throw new JsonParseException("Response does not contain \"id|value\" element: " + rawData);
        }

        if (e.isJsonArray()) {
            List<String> res = new ArrayList<String>();
            JsonArray array = (JsonArray) e;
            for (int i = 0; i < array.size(); i++) {
                // Each element is read with getAsString, so numeric ids come back as their text.
                res.add(array.get(i).getAsString());
            }

            return res;
        } else {
            String value = e.getAsString();
            // String.split drops trailing empty pieces, so "a,b," also gives [a, b]. Arrays.asList
            // returns a fixed-size list, so callers cannot add to or remove from it.
            return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
        }
    }

    /**
     * Passes the raw body unchanged to CommunityQuestionsResult.fromXml.
     */
    public static CommunityQuestionsResult parseQuestionsResult(String rawData) {
        return CommunityQuestionsResult.fromXml(rawData);
    }

    /**
     * Requires response.result to equal "Success" exactly, with matching case. Any other value
     * throws an Exception whose message is the whole raw body. On success it returns
     * response.report.reportUrl.
     */
    public static String parseUrlFromPdfSubmitResult(String rawData) throws Exception {
        JSONObject response = new JSONObject(rawData).getJSONObject("response");
        String result = response.getString("result");
        if (!"Success".equals(result)) {
            throw new Exception(rawData);
        }

        JSONObject report = response.getJSONObject("report");

        return report.getString("reportUrl");
    }

    /**
     * Splits a batched response whose top-level keys are query ids. For each id in queryIdMap, a
     * sub-object with "error" is recorded as unprocessed, with an exception built as for an HTTP
     * 200 reply. Any other sub-object is re-serialized and parsed by the method that matches the
     * query's class. Ids present in the response but absent from the map are never read.
     */
    public static DataSourcePackedRequestResult parsePackedRequestResult(
            Map<String, DataQueryBase> queryIdMap,
            String rawData
    ) throws JSONException, JsonParseException {

        JSONObject jsonPackedRequestResult = new JSONObject(rawData);
        DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();

        for (String queryId : queryIdMap.keySet()) {
            // get throws JSONException when an id from the map is missing from the response. The
            // cast requires each id's value to be a JSON object.
            JSONObject jResult = (JSONObject) jsonPackedRequestResult.get(queryId);
            DataQueryBase query = queryIdMap.get(queryId);
            // The sub-object is turned back into text because the single-response parsers take a
            // string body.
            String resultStr = jResult.toString();
            if (jResult.has("error")) {
                packedRequestResult.addUnprocessedItem(queryId,
                        NorranexApiExceptionHelper.fromResponse(resultStr, HttpURLConnection.HTTP_OK)
                );
            } else {
                // parse value

                DataSource ds = NorranexApplication.getConfig().
                        getDataSourceById(query.getDataSourceId());

                // result stays null for query classes not matched below, and then nothing is
                // recorded for that id.
                DataSourceOperationResult result = null;

                if (query instanceof SelectDataQuery) {
                    SelectDataQuery selectDataQuery = (SelectDataQuery) query;
                    DataSourceSelectResult selectResult =
                            parseDsResponse(ds, resultStr, selectDataQuery.getAggregates());
                    // Items returned for a nested select are linked to the parent item the query
                    // was made for.
                    for (DatasourceItem item : selectResult.getItems()) {
                        item.setParentItem(selectDataQuery.getParentDataSourceItem());
                    }
                    result = selectResult;
                } else if (query instanceof RemoveDataQuery) {
                    result = parseDsRemoveResult(resultStr);
                } else if (query instanceof UpdateDataQuery) {
                    result = parseDsUpdateResult(resultStr);
                } else if (query instanceof AddDataQuery) {
                    result = parseDsAddResult(resultStr);
                }

                if (result != null) {
                    packedRequestResult.setResultFor(queryId, result);
                }

            }
        }

        return packedRequestResult;
    }

    /**
     * Reads the "version" object. "value" defaults to -1 when absent and "forceUpdate" defaults to
     * true. For example, {"version":{"value":7}} gives version 7 with forceUpdate true. Gson's
     * getAsJsonObject throws when the top-level element is not an object.
     */
    public static ConfigVersion parseAppVersionResponse(String rawResult) throws JsonParseException {
        JsonElement element = new JsonParser().parse(rawResult);
        JsonObject resultAsJsonObject = element.getAsJsonObject();
        JsonObject jsonVersion = resultAsJsonObject.getAsJsonObject("version");

        long version = -1;
        if (jsonVersion.has("value")) {
            version = jsonVersion.get("value").getAsLong();
        }

        boolean forceUpdate = true;
        if (jsonVersion.has("forceUpdate")) {
            forceUpdate = jsonVersion.get("forceUpdate").getAsBoolean();
        }

        return new ConfigVersion(version, forceUpdate);
    }

    public static Map<String, String> parseLocalizationStrings(String rawResult) throws JSONException {
        Map<String, String> values = new HashMap<String, String>();
        JSONObject apiResult = new JSONObject(rawResult);
        // "strings.value" holds a JSON document encoded as a string, so it is parsed a second time
        // below. The cast throws ClassCastException if the value is not a string.
        String stringsJson = (String) apiResult.getJSONObject("strings").get("value");
        JSONObject strings = new JSONObject(stringsJson);
        for (Iterator keyIterator = strings.keys(); keyIterator.hasNext(); ) {
            String key = (String) keyIterator.next();
            // unescapeJava turns escape sequences into real characters, so the two characters \n
            // in a value become a line break.
            values.put(key, StringEscapeUtils.unescapeJava(strings.getString(key)));
        }
        return values;
    }

    /**
     * A result.code of 0 means success, and "needUpdate" is copied when present. Any other code
     * means failure, with the error message taken from "message", or from "info" when "message" is
     * absent. For example, {"result":{"code":3,"info":"x"}} gives failure with code 3 and message
     * "x". A body with neither key throws JSONException.
     */
    public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(String rawData) throws JSONException {
        JSONObject apiResult = new JSONObject(rawData);
        apiResult = apiResult.getJSONObject("result");
        DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();
        int errorCode = apiResult.getInt("code");
        result.setErrorCode(errorCode);
        if (errorCode == 0) {
            result.setSuccess(true);
            if (apiResult.has("needUpdate")) {
                result.setNeedUpdate(apiResult.getBoolean("needUpdate"));
            }
        } else {
            result.setSuccess(false);
            String message;
            if (apiResult.has("message")) {
                message = apiResult.getString("message");
            } else {
                message = apiResult.getString("info");
            }
            result.setErrorMessage(message);
        }
        return result;
    }
}
