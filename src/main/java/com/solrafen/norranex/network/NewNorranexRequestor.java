/*
 * Sends the app's commands to its processor endpoint and turns the replies into app objects,
 * Google search results and uploaded file URLs. Each call builds a RequestParams and passes it to
 * doNorranexRequest, which adds the shared parameters and then either blocks and returns a
 * SyncCallResult or starts a PostRequestAsync that reports through an AsyncHandler and returns
 * null. The datasource methods (select, add, update, remove, packed) all send "listOperation"
 * commands carrying where, sort, owner and user-info JSON, and JsonResponseParser reads their
 * replies. Add and update first upload any local media files through AwsWrapper and put the remote
 * URLs in place of the local paths. Google lookups use GET requests, and arbitrary URLs can be
 * called by GET or POST; all of these share one OkHttpClient with 90-second timeouts.
 */
package com.solrafen.norranex.network;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceCustomCommandResult;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataQueryFormatter;
import com.solrafen.norranex.database.query.DataQueryWithWhere;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.network.commands.ApiRequest;
import com.solrafen.norranex.network.commands.CustomListOperationCommand;
import com.solrafen.norranex.network.commands.DeleteSavedCardCommand;
import com.solrafen.norranex.network.commands.EditCardCommand;
import com.solrafen.norranex.network.commands.GetAmazonTokenCommand;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.network.commands.GetAppInfoCommand;
import com.solrafen.norranex.network.commands.GetTaxAndShippingCommand;
import com.solrafen.norranex.network.commands.GetUserCardsCommand;
import com.solrafen.norranex.network.commands.MakePaymentCommand;
import com.solrafen.norranex.network.commands.SaveCardRequest;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.ParseResponseException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexClientException;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.network.transferobjects.QRCode;
import com.solrafen.norranex.network.transferobjects.User;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.GoogleLocalSearch;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SDealValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Each instance owns its own OkHttpClient, so code that uses getSharedInstance shares one client,
 * while code that calls the public constructor gets a separate one.
 */
public class NewNorranexRequestor {

    /**
     * Sent as the codeVersion parameter on every request built by doNorranexRequest and by the
     * datasource builders; the field is not final, so assigning it changes every later request in
     * the process.
     */
    public static int CODE_VERSION = 49;
    /**
     * Created the first time getSharedInstance is called and kept for the life of the process;
     * nothing in this class resets it.
     */
    private static NewNorranexRequestor commonInstance;

    /**
     * Passed to every PostRequest and GetRequest built here, so all of them use the same timeouts
     * and connection settings.
     */
    private final OkHttpClient httpClient;

    /**
     * Lazily creates one instance, with a check both outside and inside the class lock, so the
     * lock is taken only while the instance is still null; every later call returns that same
     * object.
     */
    public static NewNorranexRequestor getSharedInstance() {
        if (commonInstance == null) {
            synchronized (NewNorranexRequestor.class) {
                if (commonInstance == null) {
                    commonInstance = new NewNorranexRequestor();
                }
            }
        }
        return commonInstance;
    }

    /**
     * The body is empty, so calling this leaves the HTTP client, the shared instance and any
     * running requests as they are.
     */
    public void destroy() {

    }

    /**
     * newBuilder starts from the factory's client and keeps its other settings; only the connect,
     * read and write timeouts are set here, to 90 seconds each, so a stalled server can hold a
     * blocking caller for up to that long in each phase.
     */
    public NewNorranexRequestor() {
        httpClient = HttpClientFactory.createHttpClient()
                .newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Asynchronous only: doNorranexRequest returns null when a handler is given, so the outcome
     * reaches the caller only through asyncCallback.
     */
    public void resendEmailConfirmation(String email, AsyncHandler<String> asyncCallback) throws IOException {
        Timber.d("resendConfirmation");
        RequestParams paramsBuilder = new RequestParams().
                command("resendConfirmation").
                add("deviceId", Utils.getDeviceId()).
                add("format", "json").
                add("email", email).
                add("appDbId", NorranexApplication.getConfig().getAppDbId());
        doNorranexRequest(paramsBuilder, asyncCallback);
    }

    /**
     * Blocking pass-through, like the three methods below it; failures come back inside the
     * SyncCallResult, so callers must check hasError before they read the response.
     */
    public SyncCallResult makePayment(MakePaymentCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult editCard(EditCardCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult getTaxAndShippingAmount(GetTaxAndShippingCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult saveCard(SaveCardRequest command) throws IOException {
        return executeCommand(command);
    }

    /**
     * With a null handler the call blocks and returns the result; otherwise the command runs
     * asynchronously and the wrapper passes both callbacks on to asyncHandler unchanged.
     */
    public SyncCallResult getUserCards(GetUserCardsCommand command, AsyncHandler<String> asyncHandler) throws IOException {
        SyncCallResult result;
        if (asyncHandler == null) {
            result = executeCommand(command);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String value) {
                    asyncHandler.onSuccess(value);
                }

                @Override
                public void onError(Exception exception) {
                    asyncHandler.onError(exception);
                }
            });
            result = null; // in case of async call, it's impossible to return result
        }
        return result;
    }

    /**
     * Same sync-or-async pattern as getUserCards: pass null to block and get a result, or pass a
     * handler and receive null.
     */
    public SyncCallResult deleteSavedCard(DeleteSavedCardCommand command, AsyncHandler<String> asyncHandler) throws IOException {
        SyncCallResult result;
        if (asyncHandler == null) {
            result = executeCommand(command);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String value) {
                    asyncHandler.onSuccess(value);
                }

                @Override
                public void onError(Exception exception) {
                    asyncHandler.onError(exception);
                }
            });
            result = null; // in case of async call, it's impossible to return result
        }
        return result;
    }

    /**
     * Blocking pass-through for the config command; the caller checks the result for errors.
     */
    public SyncCallResult getAppConfigExt(GetAppConfigCommand command) throws IOException {
        return executeCommand(command);
    }

    /**
     * Blocking; it sends branch as appState, and because appState is then already set,
     * doNorranexRequest keeps this value and does not use the config's own appState.
     */
    public ConfigVersion getAppVersion(long appDbId, int branch) throws IOException {
        Timber.d("getAppVersion");
        RequestParams params = new RequestParams().
                command("getAppVersion").
                add("appDbId", appDbId).
                add("appState", branch).
                add("format", "json");
        // deviceType is added as a string, unlike the numeric parameters above.
        params.add("deviceType", Integer.toString(Utils.getDeviceType()));

        SyncCallResult syncCallResult = doNorranexRequest(params, null);
        // A transport or API failure becomes an IOException whose cause is the stored client
        // exception, so the caller needs to handle only one checked type.
        if (syncCallResult.hasError()) {
            throw new IOException(syncCallResult.exception);
        }

        String response = SyncCallResult.getStringResult(syncCallResult);
        ConfigVersion version;
        // A reply that cannot be parsed is logged and gives back null rather than throwing, so
        // callers must handle a null version separately from an IOException.
        try {
            version = JsonResponseParser.parseAppVersionResponse(response);
        } catch (JsonParseException e) {
            Timber.e(e);
            version = null;
        }
        return version;
    }

    /**
     * Throws the stored exception only when hasError is true and an exception is attached; if the
     * result reports an error with no exception, the method goes on and returns validResponse as
     * it stands.
     */
    public String getAppInfo(GetAppInfoCommand command) throws IOException, NorranexClientException {
        SyncCallResult syncCallResult = executeCommand(command, null);
        NorranexClientException exception = syncCallResult.exception;
        if (syncCallResult.hasError() && exception != null) {
            throw exception;
        }

        return syncCallResult.validResponse;
    }

    /**
     * Blocking select or aggregate on one datasource. It builds a listOperation request with
     * paging, user info, owner, where, request-parameter and sort parameters, parses the reply
     * against the configured DataSource, and links every returned item to the query's parent item.
     */
    public DataSourceSelectResult dataSourceSelect(SelectDataQuery query) throws IllegalArgumentException, NorranexClientException {
        Timber.d("dataSourceSelect");
        NorranexApplication application = NorranexApplication.getInstance();
        Config config = NorranexApplication.getConfig();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");

        // The aggregate function decides the operation. For example, type NONE sends
        // operation=select, while any other type sends operation=aggregate plus function set to
        // the aggregate's toString form.
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            paramsBuilder.add("operation", "select");
        } else {
            paramsBuilder.add("operation", "aggregate");
            paramsBuilder.add("function", query.getAggregateFunction().toString());
        }
        paramsBuilder.add("userId", application.getUserInfo().getId());
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("deviceId", Utils.getDeviceId());
        paramsBuilder.add("datasourceId", query.getDataSourceId());
        paramsBuilder.add("format", "json");
        paramsBuilder.add("codeVersion", CODE_VERSION);
        paramsBuilder.add("start", query.getStart());
        paramsBuilder.add("pageSize", query.getPageSize());
        // info is the JSON built by getUserInfo: user name, email, member id, user type, an
        // optional location, and the device version, model and language.
        paramsBuilder.add("info", getUserInfo());

        // Adds ownerId only when the logged-in user has a non-empty company id.
        addOwnerId(paramsBuilder);

        // Read before the request so that each parsed item can be given the same parent
        // afterwards.
        DatasourceItem parentItem = query.getParentDataSourceItem();
        try {
            // A where clause that cannot be built is turned into an unchecked
            // IllegalArgumentException, so it is not caught by callers that handle only
            // NorranexClientException.
            addWhereParam(paramsBuilder, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        try {
            // All request params go into one JSON object keyed by name; a repeated name keeps its
            // last value, so params a=1 then a=2 send {"a":2}. If a put fails, the error is logged
            // and the request is sent without requestParams.
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                JSONObject inputParamValues = new JSONObject();
                for (ServerRequestParam p : query.getRequestParams()) {
                    inputParamValues.put(p.getName(), p.getValue());
                }
                paramsBuilder.add("requestParams", inputParamValues.toString());
            }
        } catch (JSONException e) {
            Timber.e(e);
        }

        List<SortOption> sortOptions = query.getSortOptions();
        // The formatted sort clause is wrapped as {"orderBy": ...}; an empty or null sort list
        // sends no orderBy at all, and a JSON error only drops this parameter.
        if (sortOptions != null && !sortOptions.isEmpty()) {
            try {
                JSONObject sortOptionsObject = new JSONObject();
                sortOptionsObject.put("orderBy", DataQueryFormatter.formatSortClause(query));
                paramsBuilder.add("orderBy", sortOptionsObject.toString());
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        // The one-argument overload blocks and throws the stored NorranexClientException when the
        // call fails, so parsing below runs only on a successful reply.
        String rawResponse = doNorranexRequest(paramsBuilder);
        // The parser takes the configured DataSource for this id, so the query's id must match one
        // known to the current config.
        DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
        DataSourceSelectResult result;
        try {
            result = JsonResponseParser.parseDsResponse(dataSource, rawResponse, query.getAggregates());
        } catch (JSONException e) {
            // A malformed response body becomes a ParseResponseException, so callers only need to
            // catch NorranexClientException-based errors.
            throw new ParseResponseException("", e.getMessage(), e);
        }
        // Each item gets the same parentItem reference, which can be null when the query has no
        // parent.
        for (DatasourceItem item : result.getItems()) {
            item.setParentItem(parentItem);
        }
        return result;
    }

    /**
     * Both null and empty company ids leave ownerId out of the request.
     */
    private void addOwnerId(RequestParams paramsBuilder) {
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        String ownerId = userInfo.getCompanyId();
        if (StringUtils.isNotEmpty(ownerId)) {
            paramsBuilder.add("ownerId", ownerId);
        }
    }

    /**
     * Reads the current login each time it is called, so a change of user shows up in the next
     * request.
     */
    private JSONObject getUserInfo() {
        UserLoginInfo loginInfo = NorranexApplication.getInstance().getUserInfo();
        return getUserInfo(loginInfo);
    }

    /**
     * Builds {"infoParams":[...]}, where each array entry is an object with one key, in this
     * order: name, email, member id, user type, three optional location entries, then OS version,
     * model and language. Every put happens before infoParams is attached, so if any put throws,
     * the method returns an empty object.
     */
    public static JSONObject getUserInfo(UserLoginInfo loginInfo) {
        final JSONObject jData = new JSONObject();
        try {
            JSONArray infoParams = new JSONArray();
            JSONObject infoName = new JSONObject();
            infoName.put("user.userName", loginInfo.getName());
            infoParams.put(infoName);

            JSONObject infoEmail = new JSONObject();
            infoEmail.put("user.emailAddress", loginInfo.getEmail());
            infoParams.put(infoEmail);

            JSONObject memberId = new JSONObject();
            memberId.put("user.memberId", loginInfo.getMemberId());
            infoParams.put(memberId);

            JSONObject userType = new JSONObject();
            userType.put("user.userType", loginInfo.getUserType());
            infoParams.put(userType);

            // Location entries are added only when the app has a location. For latitude 48.1 and
            // longitude 11.5 this gives "user.location":"48.1,11.5" plus separate numeric
            // longitude and latitude entries.
            final Location location = NorranexApplication.getInstance().getLocation();
            if (location != null) {
                JSONObject infoLocation = new JSONObject();
                infoLocation.put("user.location", location.getLatitude() + "," + location.getLongitude());
                infoParams.put(infoLocation);

                JSONObject infoLongitude = new JSONObject();
                infoLongitude.put("user.location.longitude", location.getLongitude());
                infoParams.put(infoLongitude);

                JSONObject infoLatitude = new JSONObject();
                infoLatitude.put("user.location.latitude", location.getLatitude());
                infoParams.put(infoLatitude);
            }

            JSONObject version = new JSONObject();
            version.put("device.version", Build.VERSION.RELEASE);
            infoParams.put(version);

            JSONObject model = new JSONObject();
            model.put("device.model", Build.MODEL);
            infoParams.put(model);

            JSONObject language = new JSONObject();
            language.put("device.language", Locale.getDefault().getLanguage());
            infoParams.put(language);

            jData.put("infoParams", infoParams);
        } catch (JSONException jex) {
            Timber.e(jex, "on comiple user info");
        }
        return jData;
    }

    /**
     * Public blocking form; it passes a null handler, so it always returns the SyncCallResult from
     * the request.
     */
    public SyncCallResult executeCommand(ApiRequest command) throws IOException {
        return executeCommand(command, null);
    }

    /**
     * The command's parameters are copied into a fresh RequestParams, so the common parameters
     * that doNorranexRequest adds do not change the command's own map. With a handler the return
     * value is always null.
     */
    private SyncCallResult executeCommand(ApiRequest command, AsyncHandler<String> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.getParams().putAll(command.getParams());
        SyncCallResult result = null;
        if (handler != null) {
            doNorranexRequest(paramsBuilder, handler);
        } else {
            result = doNorranexRequest(paramsBuilder, null);
        }
        return result;
    }

    /**
     * Asynchronous. The success body goes to Category.getCategoriesFromXml, and any parse
     * exception is sent to handler.onError rather than thrown, so the handler gets exactly one
     * callback for each request that reaches the server.
     */
    public void getNearbyCategories(String controlId, Integer appDbId, final AsyncHandler<List<Category>> handler) throws IOException {
        Timber.d("getNearbyCategories");
        RequestParams paramsBuilder = new RequestParams().
                command("getNearbyCategories").
                add("controlId", controlId).
                add("appDbId", appDbId);
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String itemValue) {
                try {
                    List<Category> categoriesFromXml = Category.getCategoriesFromXml(itemValue);
                    handler.onSuccess(categoriesFromXml);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Builds a nearby-search URL from the app's current location. If that step throws, including
     * when the location is null, the empty catch leaves apiUrl set to the raw query.
     */
    public void getBusinessesListFromGoogle(String query, final AsyncHandler<List<Business>> handler) {
        Location location = NorranexApplication.getInstance().getLocation();
        // falls back to the raw query when the nearby url can't be built
        String apiUrl = query;
        try {
            apiUrl = GoogleLocalSearch.getNearByUrl(location.getLatitude(), location.getLongitude(), query);
        } catch (Exception e) {
        }
        doGoogleSearch(handler, apiUrl, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String result) throws UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(result);
            }
        });
    }

    /**
     * The address is URL-encoded as UTF-8 before the web search URL is built; if either step
     * throws, the error is logged and doGoogleSearch still receives the empty URL.
     */
    public void getSiteFromGoogle(String address, final AsyncHandler<List<Business>> handler) {
        String googleSearchUrl = "";
        try {
            String encodedAddress = URLEncoder.encode(address, Charsets.UTF_8.name());
            googleSearchUrl = GoogleLocalSearch.getWebSearchUrl(encodedAddress);
        } catch (Exception e) {
            Timber.e(e);
        }
        doGoogleSearch(handler, googleSearchUrl, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String result) {
                return GoogleLocalSearch.getResultsByGoogleSearch(result);
            }
        });
    }

    /**
     * Runs a GET through doGetRequest with a handler, so it returns at once. Parser exceptions
     * reach handler.onError, but an exception thrown while the request is being started is only
     * logged, and the handler is never called in that case.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, String url, final GoogleLocalSearch.SearchResultParser resultParser) {
        BaseAsyncHandler<String> asyncCallback = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String itemValue) {
                try {
                    List<Business> searchResult = resultParser.parse(itemValue);
                    handler.onSuccess(searchResult);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        };

        try {
            doGetRequest(url, null, asyncCallback);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Asks for every business in one page, starting at 0 with Integer.MAX_VALUE as the page size;
     * latitude and longitude are added only when a location is known.
     */
    public void getNearbyList(String controlId, final AsyncHandler<List<Business>> handler) throws IOException {
        Location location = NorranexApplication.getInstance().getLocation();
        RequestParams paramsBuilder = new RequestParams().
                command("getBusinesses").
                add("controlId", controlId).
                add("appId", NorranexApplication.getConfig().getAppId()).
                add("start", 0).
                add("pageSize", Integer.MAX_VALUE);
        if (location != null) {
            paramsBuilder.add("latitude", location.getLatitude()).
                    add("longitude", location.getLongitude());
        }
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    // The reply is read as XML, and any parse exception goes to handler.onError.
                    List<Business> businesses = Business.getBusinessesFromXml(value).getBisnesses();
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * The place-details URL comes from the business's Google reference. On success,
     * addInfoToBusiness merges the details into the given business, and that result is passed to
     * the handler.
     */
    public void getBusinessDetailsFromGoogle(final Business business, final AsyncHandler<Business> handler) {
        String apiUrl = GoogleLocalSearch.getPlaceDetailsUrl(business.getGoogleReference());
        BaseAsyncHandler<String> asyncCallback = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    Business businessWithDetails = GoogleLocalSearch.addInfoToBusiness(business, value);
                    handler.onSuccess(businessWithDetails);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        };

        // As in doGoogleSearch, a failure to start the request is logged and never reaches the
        // handler.
        try {
            doGetRequest(apiUrl, null, asyncCallback);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Fetches deals from the given start offset. loggedUserId is added only when the current login
     * is not the EMPTY_USER object; this is a reference comparison, so an equal but separate empty
     * object would still send its id.
     */
    public void getNotifications(int start, final AsyncHandler<List<SDealValue>> handler) {
        Config config = NorranexApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams().command("getDeals").
                add("appId", config.getAppId()).
                add("start", start).
                add("format", "json").
                add("deviceId", Utils.getDeviceId());
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != UserLoginInfo.EMPTY_USER) {
            paramsBuilder.add("loggedUserId", userInfo.getID());
        }
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                // Parsing runs without a try block here, so handler.onError is called only for
                // request failures.
                List<SDealValue> dealsFromJson = SDealValue.getDealsFromJson(value);
                handler.onSuccess(dealsFromJson);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * startRecord is passed unchanged as the paging offset; the JSON reply is parsed inside
     * onSuccess.
     */
    public void getQuestions(int startRecord, final AsyncHandler<CommunityQuestionsResult> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().
                command("getQuestions").
                add("appId", NorranexApplication.getConfig().getAppId()).
                add("start", startRecord);
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                CommunityQuestionsResult result = JsonResponseParser.parseQuestionsResult(value);
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Posts a new question and then builds the CommunityQuestion locally, using the current user's
     * name and the current time, instead of fetching it back from the server.
     */
    public void addQuestion(final String questionText, final AsyncHandler<CommunityQuestion> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().
                command("addQuestion").
                add("userId", NorranexApplication.getInstance().getUserInfo().getID()).
                add("appId", NorranexApplication.getConfig().getAppId()).
                add("text", questionText);
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                // Removes the fixed wrapper tags and parses what remains as an int. For example,
                // "<question><id>42</id></question>" becomes "42" and then 42; any other reply
                // shape throws NumberFormatException out of onSuccess.
                String questionId = value.replace("<question><id>", "").replace("</id></question>", "");
                User user = new User();
                user.setName(NorranexApplication.getInstance().getUserInfo().getName());
                CommunityQuestion newQuestion = new CommunityQuestion();
                newQuestion.setId(Integer.parseInt(questionId));
                newQuestion.setText(questionText);
                // The date is the device's current time formatted with the "datetime" pattern, not
                // a time sent by the server.
                newQuestion.setDate(DateTimeUtils.convertDateToLocalString(new Date(), "datetime"));
                newQuestion.setUser(user);
                handler.onSuccess(newQuestion);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Builds the command with "cmd" directly instead of command(). The request is blocking, and
     * failures throw NorranexClientException.
     */
    public String getReviews(String storeName, double latitude, double longitude, int startAt) throws NorranexClientException {
        // storeType is always "physical", and startAt is passed unchanged as the paging offset.
        RequestParams paramsBuilder = new RequestParams().
                add("cmd", "getReviews").
                add("storeName", storeName).
                add("storeType", "physical").
                add("latitude", latitude).
                add("longitude", longitude).
                add("start", startAt).
                add("format", "json");
        return doNorranexRequest(paramsBuilder);
    }

    /**
     * Blocking; it returns the raw reply and throws NorranexClientException when the call fails.
     * The rating is sent as a float.
     */
    public String addReview(Integer userId, float ratingStars, String reviewText, String storeName, double latitude, double longitude) throws NorranexClientException {
        RequestParams paramsBuilder = new RequestParams().
                add("cmd", "addReview").
                add("storeType", "physical").
                add("userId", userId).
                add("rating", ratingStars).
                add("text", reviewText).
                add("storeName", storeName).
                add("latitude", latitude).
                add("longitude", longitude).
                add("format", "json");
        return doNorranexRequest(paramsBuilder);
    }

    /**
     * Asynchronous; the reply is parsed as XML inside onSuccess.
     */
    public void getResponses(int questionId, final AsyncHandler<List<CommunityResponse>> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().
                command("getResponses").
                add("questionId", questionId);
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                List<CommunityResponse> responses = CommunityResponse.getResponsesFromXml(value);
                handler.onSuccess(responses);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Builds the new response locally, just as addQuestion does, but keeps the id as the stripped
     * string without parsing it, so ids that are not numeric are passed through.
     */
    public void addResponse(int questionId, final String responseText, final AsyncHandler<CommunityResponse> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().
                command("addResponse").
                add("userId", NorranexApplication.getInstance().getUserInfo().getID()).
                add("questionId", questionId).
                add("text", responseText);
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                // For example, "<response><id>17</id></response>" becomes "17".
                String responseId = value.replace("<response><id>", "").replace("</id></response>", "");
                CommunityResponse newResponse = new CommunityResponse();
                User user = new User();
                user.setName(NorranexApplication.getInstance().getUserInfo().getName());
                newResponse.setId(responseId);
                newResponse.setText(responseText);
                newResponse.setDate(DateTimeUtils.convertDateToLocalString(new Date(), "datetime"));
                newResponse.setUser(user);
                handler.onSuccess(newResponse);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Reads the purchase state when called and adds it as a boolean isSubscriber.
     */
    private void checkAndAddSubscriptionFlag(RequestParams paramsBuilder) {
        boolean isSubscriptionPurchased = PurchaseHelper.isSubscriptionPurchased();
        paramsBuilder.add("isSubscriber", isSubscriptionPurchased);
    }

    /**
     * Submits form data for a PDF. Each local image in binding becomes a multipart file named
     * AttachedFileN, and its value is replaced by that name; the result is wrapped as
     * {"data":[...],"currentItem":{...}}. With a null handler it blocks and returns the result,
     * and otherwise it returns null.
     */
    public SyncCallResult submitPdfForm(String controlId, String formUrl, JsonArray binding, DatasourceItem currentItem, AsyncHandler<String> handler) throws IOException {
        Config config = NorranexApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams().command("pdfFormSubmit").
                add("appDbId", config.getAppDbId()).
                add("appId", config.getAppId()).
                add("format", "json").
                add("userReportType", 0).
                add("userId", NorranexApplication.getInstance().getUserInfo().getId()).
                add("file", formUrl);
        checkAndAddSubscriptionFlag(paramsBuilder);

        // formId is added only for a non-blank control id.
        if (StringUtils.isNotBlank(controlId)) {
            paramsBuilder.add("formId", controlId);
        }

        JsonArray formData = new JsonArray();
        // Increments only when a file is attached, so part names run AttachedFile0, AttachedFile1
        // and so on with no gaps, even when remote or empty images come between them.
        int imageIndex = 0;
        for (JsonElement item : binding) {
            // Every element of binding must be a JSON object; getAsJsonObject throws for any other
            // element. Elements without a type are passed through unchanged.
            JsonObject jsonObject = item.getAsJsonObject();
            if (jsonObject.has("type")) {
                if (jsonObject.get("type").getAsString().equals("image")) {
                    String imageString = item.getAsJsonObject().
                            get("value").getAsString();
                    // An image entry with an empty value is skipped before formData.add, so it is
                    // left out of the submitted data.
                    if (StringUtils.isEmpty(imageString)) {
                        continue;
                    }
                    if (!imageString.startsWith("http")) {
                        if (imageString.startsWith("file:")) {
                            // A file: URI is reduced to its path so that File can open it; any
                            // other non-http value is used directly as a file path.
                            Uri imageURI = Uri.parse(imageString);
                            imageString = imageURI.getPath();
                        }
                        File imageFile = new File(imageString);
                        paramsBuilder.add("AttachedFile" + String.valueOf(imageIndex), imageFile);
                        // This changes the caller's binding elements in place, because item is the
                        // same JsonObject that formData then holds.
                        item.getAsJsonObject().remove("value");
                        item.getAsJsonObject().addProperty("value", "AttachedFile" + String.valueOf(imageIndex));
                        imageIndex++;
                    }
                }
            }
            formData.add(item);
        }

        JsonObject frmData = new JsonObject();
        frmData.add("data", formData);

        if (currentItem != null) {
            // The current item's raw values are turned into a JSON tree with Gson and sent with
            // the form data.
            frmData.add("currentItem", new Gson().toJsonTree(currentItem.getRawValues()));
        }

        paramsBuilder.add("data", frmData);
        return doNorranexRequest(paramsBuilder, handler);

    }

    /**
     * Walks the values map and, for each photoset, image, video or audio field with a non-empty
     * value, uploads local files and writes the remote URL back into the same map entry. An
     * unknown datasource makes it return without changes, and unknown fields are logged and
     * skipped.
     */
    private void uploadImages(int dataSourceId, Map<String, String> values, Config config, Integer appDbId, int userId) throws IOException {
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        if (dataSource == null) {
            Timber.e("Unexpected datasource Datasource = %s", dataSourceId);
            return;
        }
        for (Map.Entry<String, String> valueEntry : values.entrySet()) {
            String fieldId = valueEntry.getKey();
            Timber.d(fieldId);
            DataField dataField = dataSource.getFieldById(fieldId);
            if (dataField != null) {

                String fieldType = dataField.getFieldType();
                ContentType contentType;
                // Switching on a String throws NullPointerException when it is null, so every
                // known field must have a field type. Any type not listed maps to UNKNOWN and its
                // value is left as it is.
                switch (fieldType) {
                    case "photoset":
                        contentType = ContentType.PHOTO_SET;
                        break;
                    case "image":
                        contentType = ContentType.IMAGE;
                        break;
                    case "video":
                        contentType = ContentType.VIDEO;
                        break;
                    case "audio":
                        contentType = ContentType.AUDIO;
                        break;
                    default:
                        contentType = ContentType.UNKNOWN;
                        break;
                }
                if (!ContentType.UNKNOWN.equals(contentType)) {
                    String rawValue = valueEntry.getValue();
                    if (StringUtils.isEmpty(rawValue)) {
                        Timber.d("Uploading image value is empty");
                        continue;
                    }

                    String uploadedUrl;
                    if (ContentType.PHOTO_SET.equals(contentType)) {
                        uploadedUrl = uploadPhotoSet(rawValue, appDbId, userId);
                    } else {
                        uploadedUrl = uploadFileOffline(rawValue, contentType, appDbId, userId);
                    }
                    // A null URL means the path was not an existing file, or the photo set was
                    // empty; the original value then stays in the map.
                    if (uploadedUrl != null) {
                        valueEntry.setValue(uploadedUrl);
                    }
                }
            } else {
                Timber.e("Unexpected datasource field Datasource=" + dataSource.getId() + " Field=" + fieldId);

            }
        }
    }

    /**
     * Uploads under the control segment "offline" with no progress listener, and turns
     * NetworkException into IOException for the performQuery chain.
     */
    private String uploadFileOffline(String url, ContentType contentType, Integer appDbId, int userId) throws IOException {
        try {
            return uploadFileIfNeeded(url, "offline", contentType, null, appDbId, userId);
        } catch (NetworkException e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses a photo-set value, uploads each local photo, and returns the photo list as JSON; an
     * empty list returns null so the caller keeps the original value.
     */
    private String uploadPhotoSet(String rawValue, Integer appDbId, int userId) throws IOException {
        SPhotoSetValue photoSetValue = DataSourceUtils.createSPhotoSetValueForPhotoSetField(rawValue);

        List<SPhotoSetValue.PhotoItem> photos = photoSetValue.getData();
        if (photos.isEmpty()) {
            return null;
        }
        for (SPhotoSetValue.PhotoItem photo : photos) {
            String photoSetUrl = photo.getUrl();
            String uploadedUrl = uploadFileOffline(photoSetUrl, ContentType.PHOTO_SET, appDbId, userId);
            // Remote photos come back from uploadFileIfNeeded unchanged and fail the isLocalFile
            // check, so only photos that really were uploaded get a new URL and thumbnail.
            if (uploadedUrl != null && FileUtils.isLocalFile(photoSetUrl)) {
                // The thumbnail is the text before the first "_orig" followed by "_thumb.jpg". For
                // example, ".../abc_orig.jpg" gives ".../abc_thumb.jpg", while a URL without
                // "_orig" gives ".../abc.jpg_thumb.jpg".
                String thumbnailUrl = uploadedUrl.split("_orig")[0] + "_thumb.jpg";
                photo.setUrl(uploadedUrl);
                photo.setThumbnail(thumbnailUrl);
            }
        }
        // Only the photo list is written out, not the whole SPhotoSetValue.
        return new Gson().toJson(photos);
    }

    /**
     * Sends one add, update or remove query. Add and update upload local media first, so the
     * request carries remote URLs, and a failed upload throws IOException before anything is sent.
     * Remove does no uploads, and any other query type gets IllegalArgumentException.
     */
    public DataSourceOperationResult performQuery(DataQueryBase query, Config config, Integer appDbId, int userId) throws IllegalArgumentException, NorranexClientException, IOException {
        DataSourceOperationResult result;

        if (query instanceof AddDataQuery) {
            int dataSourceId = query.getDataSourceId();
            AddDataQuery addDataQuery = (AddDataQuery) query;
            uploadImages(dataSourceId, addDataQuery.getValues(), config, appDbId, userId);
            result = dataSourceAdd(addDataQuery);
        } else if (query instanceof RemoveDataQuery) {
            result = dataSourceRemove((RemoveDataQuery) query);
        } else if (query instanceof UpdateDataQuery) {
            int dataSourceId = query.getDataSourceId();
            UpdateDataQuery updateDataQuery = (UpdateDataQuery) query;
            uploadImages(dataSourceId, updateDataQuery.getNewValues(), config, appDbId, userId);
            result = dataSourceUpdate(updateDataQuery);
        } else {
            throw new IllegalArgumentException("Invalid type of query");
        }
        return result;
    }

    /**
     * Blocking update. Success means at least one primary key came back as affected. JSON or parse
     * errors are logged and return a result with success false instead of throwing; transport
     * failures still throw NorranexClientException.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws NorranexClientException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        Config config = NorranexApplication.getConfig();

        // setClause is built straight from the new-values map after uploadImages has put any
        // remote URLs into it.
        JSONObject values = new JSONObject(query.getNewValues());

        try {
            RequestParams paramsBuilder = new RequestParams();
            paramsBuilder.command("listOperation");
            paramsBuilder.add("operation", "update");

            paramsBuilder.add("userId", NorranexApplication.getInstance().getUserInfo().getId());
            paramsBuilder.add("appDbId", config.getAppDbId());
            paramsBuilder.add("setClause", values.toString());
            paramsBuilder.add("datasourceId", query.getDataSourceId());
            paramsBuilder.add("deviceId", Utils.getDeviceId());
            paramsBuilder.add("info", getUserInfo());
            paramsBuilder.add("format", "json");
            paramsBuilder.add("codeVersion", CODE_VERSION);
            // whereClause is added only when the query has where items; addWhereParam also skips
            // it when the formatted clause array is empty.
            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(paramsBuilder, query);
            }

            addOwnerId(paramsBuilder);

            String response = doNorranexRequest(paramsBuilder);
            List<String> affectedPrimaryKeys = JsonResponseParser.parseAffectedPrimaryKeys(response);
            result.setSuccess(!affectedPrimaryKeys.isEmpty());
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
        } catch (JsonParseException | JSONException e) {
            Timber.e(e);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Blocking. A reply that cannot be parsed gives a result with success false instead of an
     * exception.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(CustomListOperationCommand command) throws IOException {
        DataSourceCustomCommandResult result;
        SyncCallResult callResult = executeCommand(command);
        String response = SyncCallResult.getStringResult(callResult);
        try {
            result = JsonResponseParser.parseCustomDatasourceCommandResult(response);
        } catch (JSONException e) {
            Timber.e(e);
            result = new DataSourceCustomCommandResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Blocking add of one row. It sends the values as a setClause JSON object and throws
     * ParseResponseException when the reply cannot be parsed.
     */
    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws NorranexClientException {
        Config config = NorranexApplication.getConfig();
        String deviceId = Utils.getDeviceId();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");
        paramsBuilder.add("operation", "add");
        paramsBuilder.add("userId", NorranexApplication.getInstance().getUserInfo().getId());
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("datasourceId", query.getDataSourceId());
        paramsBuilder.add("deviceId", deviceId);
        paramsBuilder.add("info", getUserInfo());
        paramsBuilder.add("format", "json");
        paramsBuilder.add("codeVersion", CODE_VERSION);
        addOwnerId(paramsBuilder);
        JSONObject values = new JSONObject();
        // Values are copied one at a time, so an entry whose put fails is logged and left out
        // while the rest are still sent.
        for (Map.Entry<String, String> entry : query.getValues().entrySet()) {
            try {
                values.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        paramsBuilder.add("setClause", values.toString());

        // Logs the full parameter set, including setClause, user info and device id, at debug
        // level.
        Timber.d(paramsBuilder.toString());
        String rawResponse = doNorranexRequest(paramsBuilder);
        Timber.d(rawResponse);
        DataSourceAddResult result;
        try {
            result = JsonResponseParser.parseDsAddResult(rawResponse);
        } catch (JSONException e) {
            Timber.e(e);
            throw new ParseResponseException("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Blocking delete. Success means at least one affected key came back, and a reply that cannot
     * be parsed becomes ParseResponseException. A where clause that cannot be built becomes
     * IllegalArgumentException.
     */
    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query) throws IllegalArgumentException, NorranexClientException {
        String deviceId = Utils.getDeviceId();
        Config config = NorranexApplication.getConfig();

        Timber.d("dataSourceRemove");
        NorranexApplication application = NorranexApplication.getInstance();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");
        paramsBuilder.add("operation", "delete");
        paramsBuilder.add("userId", application.getUserInfo().getId());
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("deviceId", deviceId);
        paramsBuilder.add("datasourceId", query.getDataSourceId());
        paramsBuilder.add("format", "json");
        paramsBuilder.add("codeVersion", CODE_VERSION);

        addOwnerId(paramsBuilder);

        // Called whether or not the query has where items; an empty formatted clause array simply
        // leaves whereClause out.
        try {
            addWhereParam(paramsBuilder, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        String rawResponse = doNorranexRequest(paramsBuilder);
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            List<String> affectedPrimaryKeys = JsonResponseParser.parseAffectedPrimaryKeys(rawResponse);
            result.setSuccess(!affectedPrimaryKeys.isEmpty());
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
        } catch (JsonParseException e) {
            throw new ParseResponseException("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sends a "multipleadd" with the loaded file as a multipart part and the field mapping as
     * uploadTemplate. The request is sent only when a handler is given; with a null handler the
     * method builds the parameters and returns.
     */
    public void uploadDataToDatasource(SDataUploadValue dataUploadValueManager, int dataSourceId, final AsyncHandler<String> handler) {
        String deviceId = Utils.getDeviceId();
        Config config = NorranexApplication.getConfig();

        Timber.d("uploadDataToDatasource");
        NorranexApplication application = NorranexApplication.getInstance();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");
        paramsBuilder.add("operation", "multipleadd");
        paramsBuilder.add("datasourceId", dataSourceId);
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("addType", dataUploadValueManager.getAddType());
        paramsBuilder.add("userId", application.getUserInfo().getId());
        paramsBuilder.add("deviceId", deviceId);
        paramsBuilder.add("info", getUserInfo());
        paramsBuilder.add("codeVersion", CODE_VERSION);
        paramsBuilder.add("file", new File(dataUploadValueManager.getLoadedPath()));

        try {
            // If the mapping cannot be turned into JSON, the stack trace is printed and the
            // request goes on without uploadTemplate.
            addDataMappingParam(paramsBuilder, dataUploadValueManager.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (handler != null) {
            doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String response) {
                    handler.onSuccess(response);
                }

                @Override
                public void onError(Exception exception) {
                    handler.onError(exception);
                }
            });
        }
    }

    /**
     * Copies the mapping into a flat JSON object, so {"colA":"field1"} is sent as
     * uploadTemplate={"colA":"field1"}.
     */
    private void addDataMappingParam(RequestParams builder, HashMap<String, String> fieldsMapping) throws JSONException {
        JSONObject jsonMapping = new JSONObject();
        for (Map.Entry<String, String> item : fieldsMapping.entrySet()) {
            jsonMapping.put(item.getKey(), item.getValue());
        }
        builder.add("uploadTemplate", jsonMapping);
    }

    /**
     * Adds {"where":[...]} only when at least one clause is formatted; with none, the request
     * carries no whereClause parameter.
     */
    private void addWhereParam(RequestParams paramsBuilder, DataQueryWithWhere query) throws JSONException {
        JSONObject whereClauseObject = new JSONObject();
        JSONArray whereClauses = query.formatWhereClauses();
        if (whereClauses.length() > 0) {
            whereClauseObject.put("where", whereClauses);
            paramsBuilder.add("whereClause", whereClauseObject);
        }
    }

    /**
     * Asynchronous. In preview mode it also sends testedAppId.
     */
    public void postActions(String data, int userId) throws IOException {
        String appId = NorranexApplication.getConfig().getAppId();
        RequestParams paramsBuilder = new RequestParams().command("postActions").
                add("actions", data).
                add("appId", appId).
                add("deviceId", Utils.getDeviceId()).
                add("userId", userId);
        NorranexApplication application = NorranexApplication.getInstance();
        if (application.isPreview()) {
            paramsBuilder.add("testedAppId", "YOUR_TESTED_APP_ID");
        }
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                super.onSuccess(value);
            }

            // An API error is only logged here; any other failure goes to BaseAsyncHandler's
            // default onError.
            @Override
            public void onError(Exception exception) {
                if (exception instanceof NorranexApiException) {
                    Timber.e("postActions:" + exception.getMessage());
                } else {
                    super.onError(exception);
                }
            }
        });
    }

    /**
     * Asks the server to build a PDF from the given items. When sendEmail is false it returns the
     * link parsed from the reply; when true it returns the raw reply. Every failure is thrown,
     * since the method declares Exception.
     */
    public String sendDataItemsPDF(List<DatasourceItem> dataItemList, AdvancedControl control, String reportFileName, boolean sendEmail) throws Exception {
        String email = UserLoginInfo.replaceUserTags(control.getEmailAddress(), NorranexApplication.getInstance().getUserInfo());
        int emailFormat = control.getEmailFormat();
        // A format of 0 falls back to the sharing-from-app format when one is present. For
        // example, format 0 with a sharing value of 2 sends 2, while format 3 sends 3 whatever the
        // sharing value is.
        if (emailFormat == 0 && control.getEmailFormatForSharingFromApp().isPresent()) {
            emailFormat = control.getEmailFormatForSharingFromApp().get();
        }
        RequestParams params = new RequestParams().command("sendDataItemsPDF").
                add("appDbId", NorranexApplication.getConfig().getAppDbId()).
                add("datasourceId", control.getDataSourceId()).
                add("email", email).
                add("emailFormat", emailFormat).
                add("sendEmail", sendEmail).
                add("includeUserInfo", control.getIncludeUserInfoToShare()).
                add("format", "json");

        if (control.hasPdfReportTemplate()) {
            params.add("pdfReportTemplateId", control.getPdfReportTemplateId());
        }

        // reportFileName is sent only with an email and only when it is not empty.
        if (StringUtils.isNotEmpty(reportFileName) && sendEmail) {
            params.add("reportFileName", reportFileName);
        }

        if (StringUtils.isNotBlank(control.getSharingBinding())) {
            JsonParser parser = new JsonParser();
            // The sharing binding must be valid JSON, or Gson's parse throws out of this method.
            // It is sent wrapped as {"sharingBindings": ...}.
            JsonElement data = parser.parse(control.getSharingBinding());
            JsonObject bindings = new JsonObject();
            bindings.add("sharingBindings", data);
            params.add("bindingData", bindings);
        }
        UserLoginInfo info = NorranexApplication.getInstance().getUserInfo();
        if (info != null) {
            params.add("userId", info.getId());
        }
        if (StringUtils.isNotBlank(control.getSubject())) {
            params.add("subject", control.getSubject());
        }
        if (StringUtils.isNotBlank(control.getMessage())) {
            // User tags are replaced in the message, as they are in the email address, but the
            // subject is sent as it is.
            params.add("message", UserLoginInfo.replaceUserTags(control.getMessage(), info));
        }

        params.add("data", getDataItems(dataItemList, control.getDataSourceId()));
        String response = doNorranexRequest(params);
        if (!sendEmail) {
            return JsonResponseParser.parseLinkResponse(response);
        }

        return response;

    }

    /**
     * Builds {"dataItems":[{"fields":[{"name","type","value"}...]}...]}, one entry per item. Only
     * fields the item holds are included, in the order the datasource's field map iterates. The
     * datasource id must exist in the config, or getFields is called on null.
     */
    private String getDataItems(List<DatasourceItem> dataItemList, int dataSourceId) throws JSONException {
        Config config = NorranexApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        Map<String, DataField> fieldsMap = dataSource.getFields();
        JSONObject dataItems = new JSONObject();
        JSONArray dataItemsArray = new JSONArray();
        for (DatasourceItem item : dataItemList) {
            Map<String, SValue> dataItemsMap = item.getValues();

            JSONObject dataItemsObject = new JSONObject();
            JSONArray fieldsArray = new JSONArray();

            for (Map.Entry<String, DataField> fieldEntry : fieldsMap.entrySet()) {

                // The field's own id is used for both lookup and output, not the map key.
                String fieldId = fieldEntry.getValue().getId();

                if (dataItemsMap.containsKey(fieldId)) {

                    SValue value = dataItemsMap.get(fieldId);
                    JSONObject fieldObject = new JSONObject();
                    // A location is written as "lat,lon"; for example, 1.5 and 2.5 give "1.5,2.5".
                    if (value instanceof SLocationValue) {
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "location");
                        SLocationValue location = (SLocationValue) value;
                        fieldObject.put("value", location.getLatitude() + "," + location.getLongitude());
                    } else if (value instanceof SCalendarValue) {
                        fieldObject.put("name", fieldId);
                        SCalendarValue calendarValue = (SCalendarValue) value;
                        // For calendars, type carries the value's format string, and the same
                        // format is used to write the date; a missing calendar gives an empty
                        // value.
                        fieldObject.put("type", calendarValue.getFormat());
                        if (calendarValue.getCalendar() != null) {
                            fieldObject.put("value", DateTimeUtils.convertDateToLocalString(calendarValue.getCalendar().getTime(), calendarValue.getFormat()));
                        } else {
                            fieldObject.put("value", "");
                        }
                    } else if (value instanceof SImageValue) {
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "image");
                        String path = ((SImageValue) value).getPath();
                        fieldObject.put("value", path != null ? path : "");
                    } else {
                        // Any other SValue is sent as type "text" using its toString.
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "text");
                        fieldObject.put("value", value.toString());
                    }
                    fieldsArray.put(fieldObject);
                }
            }
            dataItemsObject.put("fields", fieldsArray);
            dataItemsArray.put(dataItemsObject);
        }

        dataItems.put("dataItems", dataItemsArray);
        return dataItems.toString();
    }


    /**
     * Returns the path unchanged when it is empty or not local. Otherwise it uploads the file
     * through AwsWrapper under a new GUID name keeping the extension, so "/x/photo.JPG" becomes
     * "<guid>.JPG" and a file with no extension gets the bare GUID. It returns the uploaded URL,
     * or null when the path is not an existing regular file.
     */
    public String uploadFileIfNeeded(String filePath, String controlId, ContentType
            contentType, UploadProgressListener progressListener, Integer appDbId, int userId) throws NetworkException {
        String uploadedUrl;
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        if (!FileUtils.isLocalFile(filePath)) {
            return filePath;
        }
        String localPath = filePath;
        // A file: URI is turned into a filesystem path first; plain paths are used as they are.
        if (filePath.startsWith("file:")) {
            Uri uri = Uri.parse(filePath);
            localPath = uri.getPath();
        }
        File file = new File(localPath);
        if (file.isFile()) {
            String resourceName = Utils.guid();
            String extension = FileUtils.getFileExtension(file);
            String filename = StringUtils.isNotBlank(extension) ? resourceName + "." + extension : resourceName;
            AwsWrapper awsWrapper = AwsWrapper.get();
            // The upload key is built from user id, app db id, content type, control id and
            // filename. The call finishes before the URL is used, so this method blocks for the
            // whole upload.
            URL url = awsWrapper.uploadFile(awsWrapper.getResourceUrl(userId, String.valueOf(appDbId), contentType, controlId, filename), file, progressListener);
            uploadedUrl = url.toString();
            Timber.d("amazon image url: %s", uploadedUrl);
        } else {
            Timber.e("Incorrect file path");
            uploadedUrl = null;
        }
        return uploadedUrl;
    }

    /**
     * With a null handler it blocks and returns the map, turning any parse or result failure into
     * IOException. With a handler it returns null and delivers the map, or the parse error,
     * through the handler.
     */
    public Map<String, String> getLocalizableStrings(long appDbId, final AsyncHandler<Map<String, String>> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().command("getLocalizableStrings").add("appDbId", appDbId).add("format", "json");
        if (handler == null) {
            SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
            Map<String, String> map;
            try {
                map = JsonResponseParser.parseLocalizationStrings(SyncCallResult.getStringResult(syncCallResult));
            } catch (Exception e) {
                Timber.e(e);
                throw new IOException(e);
            }
            return map;
        }

        doNorranexRequest(paramsBuilder, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    Map<String, String> map = JsonResponseParser.parseLocalizationStrings(value);
                    handler.onSuccess(map);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
        return null;
    }

    /**
     * Asynchronous. It fetches up to 25 QR codes from offset 0 and parses the XML reply with DOM,
     * without expanding entity references. Failures in both parsing and starting the request go to
     * handler.onError.
     */
    public void getQRCodes(Integer appDbId, String deviceId, final AsyncHandler<List<QRCode>> handler) {
        String appState = NorranexApplication.getConfig().getAppState();
        // appState is sent explicitly, so doNorranexRequest keeps it instead of reading it from
        // the config.
        RequestParams paramsBuilder = new RequestParams().command("getQRCodes").add("appState", appState).add("appDbId", appDbId).add("deviceId", deviceId).add("start", 0).add("pageSize", 25);
        try {
            doNorranexRequest(paramsBuilder, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String value) {
                    try {
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        builderFactory.setExpandEntityReferences(false);
                        DocumentBuilder builder = builderFactory.newDocumentBuilder();
                        // getBytes uses the default charset, which must match the reply's encoding
                        // for non-ASCII text to parse correctly.
                        InputStream messageBodyStream = new ByteArrayInputStream(value.getBytes());
                        Document result = builder.parse(messageBodyStream);
                        NodeList all = result.getElementsByTagName("qrCode");

                        int allLength = all.getLength();
                        List<QRCode> items = new ArrayList<>();

                        // Each qrCode element becomes one QRCode filled from its tag and content
                        // children; other children are ignored.
                        for (int i = 0; i < allLength; i++) {
                            Node node = all.item(i);
                            QRCode qrCode = new QRCode();
                            NodeList nodeChilds = node.getChildNodes();

                            int count = nodeChilds.getLength();
                            for (int k = 0; k < count; k++) {
                                Node nodeChild = nodeChilds.item(k);
                                String nodeName = nodeChild.getNodeName();
                                if ("tag".equals(nodeName)) {
                                    // An empty tag or content element has no first child, which
                                    // throws here, and the whole list then fails through
                                    // handler.onError.
                                    qrCode.setTag(nodeChild.getFirstChild().getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    qrCode.setContent(nodeChild.getFirstChild().getNodeValue());
                                }
                            }
                            items.add(qrCode);
                        }
                        handler.onSuccess(items);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    handler.onError(exception);
                }
            });
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Asynchronous only. A null qrCodeId is sent as an empty string, and an exception thrown while
     * the request is being built or started is passed to the handler.
     */
    public void getCoupon(String qrCodeId, String couponValue, final AsyncHandler<String> handler) {
        Config config = NorranexApplication.getConfig();
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        RequestParams paramsBuilder = new RequestParams().
                command("getCoupon").
                add("qrCodeId", qrCodeId == null ? "" : qrCodeId).
                add("format", "json").
                add("appDbId", config.getAppDbId()).
                add("deviceId", Utils.getDeviceId()).
                add("redeem", couponValue).
                add("userId", userInfo.getId());
        try {
            doNorranexRequest(paramsBuilder, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same parameters as getCoupon. With a null handler it blocks and returns the reply string;
     * with a handler it returns null.
     */
    public String scanCoupon(String qrCodeId, String couponValue, final AsyncHandler<String> handler) throws IOException {
        Config config = NorranexApplication.getConfig();
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        RequestParams paramsBuilder = new RequestParams().
                command("scanCoupon").
                add("qrCodeId", qrCodeId == null ? "" : qrCodeId).
                add("format", "json").
                add("appDbId", config.getAppDbId()).
                add("deviceId", Utils.getDeviceId()).
                add("redeem", couponValue).
                add("userId", userInfo.getId());
        if (handler == null) {
            SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
            return SyncCallResult.getStringResult(syncCallResult);
        } else {
            try {
                doNorranexRequest(paramsBuilder, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
        return null;
    }

    /**
     * Blocking form that throws the stored client exception on error and otherwise returns the
     * response body, so callers never see a SyncCallResult.
     */
    private String doNorranexRequest(RequestParams paramsBuilder) throws NorranexClientException {
        SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
        if (syncCallResult.hasError()) {
            throw syncCallResult.exception;
        }
        return syncCallResult.validResponse;
    }

    /**
     * The central send path. It adds the shared parameters, fills in appState when it is missing,
     * logs the request with a fresh actionId, and posts to the processor URL read from the
     * application on each call. With a handler it starts a PostRequestAsync and returns null;
     * without one it does the network I/O on the calling thread and returns the result.
     */
    SyncCallResult doNorranexRequest(RequestParams params, final AsyncHandler<String> handler) {
        // A new random id for each call, used in the log line and passed to PostRequest so the
        // request can be matched up in the logs.
        String actionId = UUID.randomUUID().toString();

        params.add("platform", 2);
        params.add("codeVersion", CODE_VERSION);
        // Both flags are fixed to "false" on every request.
        params.add("useCompression", "false");
        params.add("encodeResponse", "false");

        // An appState the caller already set is kept. Otherwise the config's appState is added
        // only when a config exists and its value is not empty.
        if (params.has("appState")) {
            Timber.d("Appstate:" + params.get("appState"));
        } else {
            Config config = NorranexApplication.getConfig();
            if (config != null) {
                String appState = config.getAppState();
                if (appState.length() > 0) {
                    params.add("appState", appState);
                }
            }
        }

        Timber.d("-> :" + actionId + ":" + params.toString());
        NorranexApplication application = NorranexApplication.getInstance();
        String url = application.getProcessorUrl();
        PostRequest postRequest = new PostRequest(httpClient, actionId, url, params);

        if (handler != null) {
            // AsyncTask.execute uses the default executor, so the result arrives on the main
            // thread through the handler.
            PostRequestAsync asyncTask = new PostRequestAsync(postRequest, handler);
            asyncTask.execute();
            return null;
        } else {
            return postRequest.execute();
        }
    }

    /**
     * Asynchronous. The reply is parsed by parseVerifyOAuth inside onSuccess without a try block,
     * so parse exceptions are not passed to handler.onError.
     */
    public void verifyOAuth(int dataSourceId, final AsyncHandler<String> handler) {
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.add("cmd", "verifyOAuth").add("deviceId", Utils.getDeviceId()).
                add("dataSourceId", dataSourceId).add("userId", userInfo.getId()).
                add("format", "json");
        doNorranexRequest(paramsBuilder, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String value) {
                String api = JsonResponseParser.parseVerifyOAuth(value);
                handler.onSuccess(api);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * Blocking; it returns the string result of the token command.
     */
    public String getAmazonToken(GetAmazonTokenCommand command) throws IOException {
        SyncCallResult result = executeCommand(command);
        return SyncCallResult.getStringResult(result);
    }

    /**
     * Blocking POST to an arbitrary URL. Unlike doNorranexRequest it adds none of the platform,
     * codeVersion or appState parameters.
     */
    public String doPostRequest(String url, RequestParams params) throws NorranexClientException {
        // Each call gets its own request id; the params are sent exactly as the caller built them.
        String requestId = UUID.randomUUID().toString();
        SyncCallResult result = new PostRequest(httpClient, requestId, url, params).execute();
        if (result.hasError()) {
            throw result.exception;
        }
        return result.validResponse;

    }

    /**
     * With no handler, the GET runs on AsyncTask.THREAD_POOL_EXECUTOR and get() blocks the caller
     * until the body is ready, which can raise ExecutionException or InterruptedException. With a
     * handler, it runs through execute() and returns null.
     */
    private String doGetRequest(String url, RequestParams params, final AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        GetRequest getRequest = new GetRequest(httpClient, url, params, handler);

        if (handler == null) {
            return getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
            return null;
        }
    }

    /**
     * Sends several datasource queries in one "packageRequest", each keyed by the caller's id, and
     * parses the reply against the same map so results can be looked up by id. With a handler it
     * returns null; without one it blocks and wraps any parse failure in IOException.
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(final Map<String, DataQueryBase> queries, final BaseAsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        NorranexApplication application = NorranexApplication.getInstance();
        Config config = NorranexApplication.getConfig();
        RequestParams params = new RequestParams();
        params.add("cmd", "packageRequest")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("userId", application.getUserInfo().getId())
                .add("format", "json")
                .add("codeVersion", CODE_VERSION);
        addOwnerId(params);
        try {
            addQueriesToPackedParam(params, queries);
        } catch (JSONException e) {
            // A query that cannot be turned into JSON becomes IllegalArgumentException, without
            // the JSONException attached as its cause.
            throw new IllegalArgumentException("Cannot add query");
        }

        if (handler != null) {
            doNorranexRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String itemValue) {
                    try {
                        DataSourcePackedRequestResult result = JsonResponseParser.parsePackedRequestResult(queries, itemValue);
                        handler.onSuccess(result);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // Logs the message, or the exception's toString when there is no message,
                    // before passing it on.
                    Timber.e(exception.getMessage() != null ? exception.getMessage() : exception.toString());
                    handler.onError(exception);
                }
            });

            return null;
        } else {
            SyncCallResult syncCallResult = doNorranexRequest(params, null);
            String result = SyncCallResult.getStringResult(syncCallResult);
            try {
                return JsonResponseParser.parsePackedRequestResult(queries, result);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds {"commands":[...]}, where each query's own JSON gets "id" set to its map key and
     * "cmd" set to "listOperation", replacing any same-named keys. For example, key "q1" gives
     * {...,"id":"q1","cmd":"listOperation"}. Order follows the map's key iteration.
     */
    private void addQueriesToPackedParam(RequestParams paramsBuilder, Map<String, DataQueryBase> queries) throws JSONException {
        JSONObject packedQueriesObject = new JSONObject();
        JSONArray queryArray = new JSONArray();

        for (String queryId : queries.keySet()) {
            DataQueryBase currentQuery = queries.get(queryId);
            JSONObject dataSourceQueryObject = currentQuery.toJson();
            dataSourceQueryObject.put("id", queryId);
            dataSourceQueryObject.put("cmd", "listOperation");
            queryArray.put(dataSourceQueryObject);
        }
        packedQueriesObject.put("commands", queryArray);
        paramsBuilder.add("commands", packedQueriesObject);
    }

    /**
     * Blocking; it throws NorranexClientException on request failure and returns the link parsed
     * from the JSON reply.
     */
    public String getReportLink(String guid) throws Exception {
        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("getReportLink").add("reportId", guid).add("format", "json");
        String response = doNorranexRequest(paramsBuilder);

        return JsonResponseParser.parseLinkResponse(response);
    }

    /**
     * Copies the string params and calls url with a blocking GET or POST. The method names are
     * case-sensitive, so "post" or any other value returns an empty string without sending
     * anything. A POST failure is wrapped in ExecutionException so both branches throw the same
     * types.
     */
    public String executeExternalServerRequest(String url, Map<String, String> params, String method) throws ExecutionException, InterruptedException {
        RequestParams paramsBuilder = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsBuilder.add(entry.getKey(), entry.getValue());
        }

        if (method.equals("GET")) {
            return doGetRequest(url, paramsBuilder, null);
        }
        if (method.equals("POST")) {
            try {
                return doPostRequest(url, paramsBuilder);
            } catch (NorranexClientException e) {
                throw new ExecutionException(e);
            }
        }

        return "";
    }
}
