package com.solrafen.norranex.api;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The JavaScript API of the Browser tab from the start. Robolectric's WebView runs no script, so the calls are
 * made on the object the page sees as "NorranexDroid", as the page would make them, and the results are read
 * from the callback the API loads into the page ("javascript:callback(...)").
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {

    @Test
    public void aPageGetsTheDeviceFileSqlAndDataSourceResultsThroughItsCallbacks() throws Exception {
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"))) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.find(main.getWindow().getDecorView(), WebView.class) != null, 10000);
            WebView web = Screen.find(main.getWindow().getDecorView(), WebView.class);
            assertNotNull(Screen.describe(main), web);
            ShadowWebView page = shadowOf(web);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");
            assertNotNull("no NorranexDroid on the page", api);

            // Device
            api.getDeviceInfo("onInfo", "onFail");
            JSONObject info = new JSONObject(argument(host, page, "onInfo"));
            assertTrue(info.toString(), info.getString("uuid").length() > 0);
            api.getConnection("onConnection", "onFail");
            assertTrue(argument(host, page, "onConnection").matches("[0-6]"));

            // The working folder's files
            api.fileSystemWriteToFile("onWritten", "onFail", "notes.txt", "Bring the ladder");
            assertEquals("true", argument(host, page, "onWritten"));
            api.fileSystemReadFromFile("onRead", "onFail", "notes.txt");
            assertEquals("Bring the ladder\n", argument(host, page, "onRead"));
            api.fileSystemReadFromFile("onRead", "onMissing", "none.txt");
            assertTrue(argument(host, page, "onMissing").contains("none.txt"));

            // The page's own SQLite database
            api.storageCreateTable("onCreated", "onFail", "jobs.db", "jobs", "[{\"name\":\"title\",\"type\":\"TEXT\"}]");
            assertEquals("true", argument(host, page, "onCreated"));
            api.storageInsertData("onInserted", "onFail", "jobs.db", "jobs", "[\"'Fix the sink'\"]");
            assertEquals("true", argument(host, page, "onInserted"));
            api.storageSelectData("onSelected", "onFail", "jobs.db", "SELECT title FROM jobs");
            assertTrue(argument(host, page, "onSelected"), argument(host, page, "onSelected").contains("Fix the sink"));

            // The app's data sources
            api.datasourcesGetDatasource("onDatasource", "onFail", "Work Orders");
            assertTrue(argument(host, page, "onDatasource"), argument(host, page, "onDatasource").contains("Customer"));
        }
    }

    @Test
    public void aPageReadsTheServersRowsOfADataSourceAllOrFilteredAndOrdered() throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("server-data");
        java.nio.file.Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":4,\"owners\":{},\"rows\":["
                + row(1, "Acme", "Fence") + "," + row(2, "Birch", "Door") + "," + row(3, "Acme", "Roof") + "]}").getBytes("UTF-8"));
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"), data)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.find(main.getWindow().getDecorView(), WebView.class) != null, 10000);
            ShadowWebView page = shadowOf(Screen.find(main.getWindow().getDecorView(), WebView.class));
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");

            api.datasourcesGetData("onData", "onFail", "Work Orders");
            org.json.JSONArray all = new JSONObject(argument(host, page, "onData")).getJSONArray("data");
            assertEquals(all.toString(), 3, all.length());
            assertEquals("text", all.getJSONObject(1).getJSONObject("Customer").getString("type"));

            api.datasourcesSelectData("onSelected", "onFail", "Work Orders",
                    "{\"where\":[{\"fieldId\":\"customer\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Acme\"}]}", "description DESC");
            org.json.JSONArray acme = new JSONObject(argument(host, page, "onSelected")).getJSONArray("data");
            assertEquals(acme.toString(), 2, acme.length());
            assertEquals("Roof", acme.getJSONObject(0).getJSONObject("Description").getString("value"));
            assertEquals("Fence", acme.getJSONObject(1).getJSONObject("Description").getString("value"));
        }
    }

    @Test
    public void aPageReadsTheSignedInUserLogsOutAndUsesTheTools() throws Exception {
        // The user signed in on an earlier run: the app keeps them in its preferences.
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setName("Ann");
        user.setUserType("user");
        LoginUtils.storeUserInfoToPreferences(PreferenceManager.getSharedPreferences("userInfo"), user, "");
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"))) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.find(main.getWindow().getDecorView(), WebView.class) != null, 10000);
            ShadowWebView page = shadowOf(Screen.find(main.getWindow().getDecorView(), WebView.class));
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");

            api.userGetUserInfo("onUser", "onFail");
            JSONObject signedIn = new JSONObject(argument(host, page, "onUser"));
            assertEquals(signedIn.toString(), 7, signedIn.getInt("userId"));
            assertEquals("Ann", signedIn.getString("userName"));
            api.userLogout("onLoggedOut", "onFail");
            api.userGetUserInfo("onUserAfter", "onFail");
            JSONObject after = new JSONObject(argument(host, page, "onUserAfter"));
            assertEquals(after.toString(), -1, after.getInt("userId"));
            assertEquals("anonymous", after.getString("userType"));

            api.toolsMd5("onMd5", "onFail", "abc");
            assertEquals("900150983cd24fb0d6963f7d28e17f72", argument(host, page, "onMd5"));
            api.toolsBase64Encode("onEncoded", "onFail", "Fix the sink");
            assertEquals("Rml4IHRoZSBzaW5r", argument(host, page, "onEncoded"));
            api.toolsBase64Decode("onDecoded", "onFail", "Rml4IHRoZSBzaW5r");
            assertEquals("Fix the sink", argument(host, page, "onDecoded"));
        }
    }

    private static String row(int key, String customer, String description) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\""
                + description + "\",\"norranex_is_deleted\":\"False\"}";
    }

    /** The one argument the API passed to the page's callback, once the call has reached the page. */
    private static String argument(AppHost host, ShadowWebView page, String callback) throws Exception {
        String prefix = "javascript:" + callback + "(";
        until(host, () -> page.getLastLoadedUrl() != null && page.getLastLoadedUrl().startsWith(prefix), 5000);
        String url = page.getLastLoadedUrl();
        assertTrue("the page got " + url + ", not " + callback, url != null && url.startsWith(prefix));
        String quoted = url.substring(prefix.length(), url.length() - ");".length());
        return new org.json.JSONArray("[" + quoted + "]").getString(0);
    }
}
