package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's server: the commands of the app's load. The server serves one
 * app, the config file it was started with; its appDbId and appVersion come from that file.
 * <ul>
 * <li>getAppInfo (appDbId, userId, deviceId, deviceType): {"info":{...}}, the app info that
 * AppInfo / CustomizedAppInfo read. Its iTunesVersion is the store version the app compares with
 * its own version name. Keys of the data folder's app-info.json replace the defaults, e.g.
 * {"iTunesVersion":"2.0"} offers an update, {"customizedApp":{...}} makes a customized app.</li>
 * <li>getAppVersion (appDbId, appState): {"version":{"value":N,"forceUpdate":false}}, N being the
 * config's appVersion.</li>
 * <li>getAppConfig (appDbId, deviceId, deviceType, appState, iTunesVersion): the config JSON
 * itself.</li>
 * <li>getLocalizableStrings (appDbId): {"strings":{"value":"<JSON object text>"}}, the texts of the
 * data folder's strings.json (none when it is absent).</li>
 * </ul>
 * Another appDbId is answered with error 0, as for an app the server does not hold.
 */
class AppCommands {

    /**
     * The app's version name in the store, equal to the one the app is built with, so no update is
     * offered.
     */
    private static final String STORE_VERSION = "1.0.5";

    private final String config;
    private final String appDbId;
    private final long appVersion;
    private final Store store;

    AppCommands(String config, Store store) {
        this.config = config;
        this.store = store;
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        appDbId = json.get("appDbId").getAsString();
        appVersion = Long.parseLong(json.get("appVersion").getAsString());
    }

    void register(Processor processor) {
        processor.register("getAppInfo", this::getAppInfo);
        processor.register("getAppVersion", this::getAppVersion);
        processor.register("getAppConfig", this::getAppConfig);
        processor.register("getLocalizableStrings", this::getLocalizableStrings);
    }

    private void checkApp(Map<String, String> form) throws ApiException {
        if (!appDbId.equals(form.get("appDbId"))) {
            throw new ApiException(0, "App " + form.get("appDbId") + " is not found");
        }
    }

    private String getAppInfo(Map<String, String> form) throws ApiException {
        checkApp(form);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject iap = new JsonObject();
        iap.addProperty("isTrialActive", false);

        JsonObject info = new JsonObject();
        info.addProperty("version", appVersion);
        info.addProperty("iTunesVersion", STORE_VERSION);
        info.addProperty("isConstraint", false);
        info.addProperty("timestampUtc", utc.format(new Date()));
        info.add("iap", iap);
        synchronized (store) {
            for (Map.Entry<String, JsonElement> entry : store.get("app-info").entrySet()) {
                info.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("info", info);
        return body.toString();
    }

    private String getAppVersion(Map<String, String> form) throws ApiException {
        checkApp(form);
        JsonObject version = new JsonObject();
        version.addProperty("value", appVersion);
        version.addProperty("forceUpdate", false);
        JsonObject body = new JsonObject();
        body.add("version", version);
        return body.toString();
    }

    private String getAppConfig(Map<String, String> form) throws ApiException {
        checkApp(form);
        return config;
    }

    private String getLocalizableStrings(Map<String, String> form) throws ApiException {
        checkApp(form);
        JsonObject strings = new JsonObject();
        synchronized (store) {
            strings.addProperty("value", store.get("strings").toString());
        }
        JsonObject body = new JsonObject();
        body.add("strings", strings);
        return body.toString();
    }
}
