/*
 * Tests that drive the app's DataSourceManager singleton under Robolectric while the app really
 * runs. Before each test, the app is started against a server replacement whose stored rows live
 * in a new temporary directory, and the test waits for the main screen. Each test then adds rows
 * through the manager. It checks selects, where clauses, paging, aggregates, grouping, packed
 * requests, invalidation listeners and custom commands. For the remote source it also reads the
 * server's data file. The offline tests cut the connection and later restore it. They then step
 * the app until the queued changes reach that file and the pending count falls to zero.
 */
package com.solrafen.norranex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The config's data sources through DataSourceManager as the loaded app holds it: 1 Work Orders (remote), 2 Invoices (local). */
@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    /**
     * Remote source id: serverRows reads the server's stored rows from the file named after this
     * id.
     */
    private static final int WORK_ORDERS = 1;
    private static final int INVOICES = 2;

    private AppHost host;
    /**
     * A new directory for each test, so the server starts with no rows and totals such as the 2 or
     * 3 asserted below count only this test's adds.
     */
    private java.nio.file.Path serverData;
    /**
     * Taken from the singleton only once the main screen is up, so it is the instance the loaded
     * app uses.
     */
    private DataSourceManager manager;

    @Before
    public void startApp() throws Exception {
        // The directory is handed to the server replacement, which writes one JSON file per remote
        // data source into it.
        serverData = java.nio.file.Files.createTempDirectory("server-data");
        host = new AppHost().startServer(null, serverData);
        host.launch();
        // Waits up to 30000 ms, and on failure the message names the screen the app stopped at.
        assertNotNull("main screen not reached; now at " + host.current(), host.runUntil(TabBottomAppActivity.class, 30000));
        manager = DataSourceManager.getInstance();
    }

    @After
    public void stopApp() {
        // Shuts the app and its server down, so the next test starts a new process with empty
        // databases.
        host.close();
    }

    // ---- local data source ----

    @Test
    public void localAddSelectUpdateDelete() throws Exception {
        // The returned primary keys are what update and remove take; a is Acme's row and b is
        // Birch's.
        String a = add(INVOICES, "customer", "Acme", "hours", "3");
        String b = add(INVOICES, "customer", "Birch", "hours", "5");
        assertEquals(2, select(query(INVOICES)).getTotal());

        // Update by key changes only the fields given, so Acme keeps its customer value and is
        // then found by it with hours now "4".
        assertTrue(manager.update(INVOICES, a, values("hours", "4")).isSuccess());
        assertEquals("4", rows(select(where(query(INVOICES), "customer", AdvancedSearchCondition.EQUALS, "Acme"))).get(0).get("hours"));

        // Removing by Birch's key leaves only Acme's row.
        assertTrue(manager.remove(INVOICES, b).isSuccess());
        List<Map<String, String>> left = rows(select(query(INVOICES)));
        assertEquals(1, left.size());
        assertEquals("Acme", left.get(0).get("customer"));
    }

    @Test
    public void localWhereClauses() throws Exception {
        // Rows here are Acme 3, Acorn 1, Cedar 8 and Dune 9 hours, in that insert order.
        addInvoices();
        // Only Cedar (8) and Dune (9) exceed 5, and they come back in insert order when no sort is
        // set.
        assertEquals(Arrays.asList("Cedar", "Dune"), customers(select(where(query(INVOICES), "hours", AdvancedSearchCondition.GREATER, "5"))));
        // CONTAINS matches a substring, so "Ac" keeps Acme and Acorn but not Cedar.
        assertEquals(Arrays.asList("Acme", "Acorn"), customers(select(where(query(INVOICES), "customer", AdvancedSearchCondition.CONTAINS, "Ac"))));
        // The comparator an item holds joins it to the next one.
        assertEquals(Arrays.asList("Acme", "Acorn"), customers(select(whereAll(INVOICES,
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Acme", WhereItem.COMPARATOR_OR),
                item(INVOICES, "hours", AdvancedSearchCondition.LESS_OR_EQUAL, "2", WhereItem.COMPARATOR_AND)))));
        // Both items must hold: Acme (3 hours) passes, while Acorn has 1 hour and fails hours > 2.
        assertEquals(Arrays.asList("Acme"), customers(select(whereAll(INVOICES,
                item(INVOICES, "customer", AdvancedSearchCondition.CONTAINS, "Ac", WhereItem.COMPARATOR_AND),
                item(INVOICES, "hours", AdvancedSearchCondition.GREATER, "2", WhereItem.COMPARATOR_AND)))));
        // AND binds before OR: Acme OR (Cedar AND hours > 8).
        assertEquals(Arrays.asList("Acme"), customers(select(whereAll(INVOICES,
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Acme", WhereItem.COMPARATOR_OR),
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Cedar", WhereItem.COMPARATOR_AND),
                item(INVOICES, "hours", AdvancedSearchCondition.GREATER, "8", WhereItem.COMPARATOR_AND)))));
        // Brackets: (Acme OR Cedar) AND hours > 2.
        assertEquals(Arrays.asList("Acme", "Cedar"), customers(select(whereAll(INVOICES,
                SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, WhereItem.COMPARATOR_AND),
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Acme", WhereItem.COMPARATOR_OR),
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Cedar", WhereItem.COMPARATOR_AND),
                SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, WhereItem.COMPARATOR_AND),
                item(INVOICES, "hours", AdvancedSearchCondition.GREATER, "2", WhereItem.COMPARATOR_AND)))));
        // A remove whose where clause cannot be built (a right bracket with no left one) removes nothing.
        int total = select(query(INVOICES)).getTotal();
        // Built directly from a select's where items; the trailing right bracket has no matching
        // left one.
        manager.removeSync(new RemoveDataQuery(whereAll(INVOICES,
                item(INVOICES, "customer", AdvancedSearchCondition.EQUALS, "Acme", WhereItem.COMPARATOR_AND),
                SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, WhereItem.COMPARATOR_AND))));
        // The count taken before the remove still holds, so the failed build removed no rows.
        assertEquals(total, select(query(INVOICES)).getTotal());
        // A delete made from a select keeps the select's free-text search: only the rows it matches go.
        manager.removeSync(new RemoveDataQuery(query(INVOICES).setSearchText("Ac",
                Arrays.asList(field(INVOICES, "customer")), AdvancedSearchCondition.CONTAINS)));
        // Acme and Acorn contain "Ac" and are removed, leaving Cedar and Dune.
        assertEquals(Arrays.asList("Cedar", "Dune"), customers(select(query(INVOICES))));
    }

    @Test
    public void localOrderAndPaging() throws Exception {
        addInvoices();
        // Descending by hours gives Dune 9, Cedar 8, Acme 3, Acorn 1.
        SelectDataQuery q = sorted(query(INVOICES), "hours", SortOption.DESC_SORT_TYPE);
        q.setPageSize(3);
        DataSourceSelectResult first = select(q);
        assertEquals(4, first.getTotal());
        assertEquals(Arrays.asList("Dune", "Cedar", "Acme"), customers(first));
        // Start counts pages, not rows: page 1 with size 3 skips three rows and leaves Acorn
        // alone.
        q.setStart(1);
        assertEquals(Arrays.asList("Acorn"), customers(select(q)));
        // Page 2 starts past all four rows, so no items come back, yet the total still reports 4.
        q.setStart(2);
        DataSourceSelectResult past = select(q);
        assertEquals(0, past.getItems().size());
        assertEquals(4, past.getTotal());
    }

    @Test
    public void localAggregates() throws Exception {
        // With no rows, SUM comes back as the text "0" rather than an empty or missing value.
        assertEquals("0", aggregate(INVOICES, null, "SUM(hours)"));
        addInvoices();
        assertEquals("4", aggregate(INVOICES, null, "COUNT"));
        // 3 + 1 + 8 + 9 = 21.
        assertEquals(21.0, Double.parseDouble(aggregate(INVOICES, null, "SUM(hours)")), 0.001);
        assertEquals(9.0, Double.parseDouble(aggregate(INVOICES, null, "MAX(hours)")), 0.001);
        assertEquals(1.0, Double.parseDouble(aggregate(INVOICES, null, "MIN(hours)")), 0.001);
        // The aggregate works on the rows the where clause keeps.
        SelectDataQuery q = where(query(INVOICES), "customer", AdvancedSearchCondition.CONTAINS, "Ac");
        // Acme 3 and Acorn 1 contain "Ac"; (3 + 1) / 2 = 2.
        assertEquals(2.0, Double.parseDouble(aggregate(INVOICES, q, "AVG(hours)")), 0.001);
    }

    @Test
    public void localGroupByWithAnAggregate() throws Exception {
        add(INVOICES, "customer", "Acme", "hours", "3");
        add(INVOICES, "customer", "Birch", "hours", "5");
        add(INVOICES, "customer", "Acme", "hours", "4");
        // Sorting ascending by customer fixes the group order, so Acme comes before Birch.
        SelectDataQuery q = sorted(query(INVOICES), "customer", SortOption.ASC_SORT_TYPE);
        // The group-by is a JSON array of field ids, resolved against the Invoices source from the
        // app's config.
        q.setGroupBy(com.solrafen.norranex.database.query.GroupByClause.parseGroupBy(
                com.google.gson.JsonParser.parseString("[\"customer\"]"), NorranexApplication.getConfig().getDataSourceById(INVOICES)));
        // The JSON object maps an output name to a function, so each group row carries its SUM
        // under "totalHours".
        q.setAggregates(com.solrafen.norranex.utils.Aggregates.parseAggregates(
                com.google.gson.JsonParser.parseString("{\"totalHours\":\"SUM(hours)\"}")));
        List<Map<String, String>> groups = rows(select(q));
        assertEquals(2, groups.size());
        assertEquals("Acme", groups.get(0).get("customer"));
        // Acme's two rows give 3 + 4 = 7; Birch has only its 5.
        assertEquals(7.0, Double.parseDouble(groups.get(0).get("totalHours")), 0.001);
        assertEquals("Birch", groups.get(1).get("customer"));
        assertEquals(5.0, Double.parseDouble(groups.get(1).get("totalHours")), 0.001);
    }

    @Test
    public void aQuerysRequestParamsTakeTheUserSignedInWhenItIsBuilt() throws Exception {
        // The request parameter's value is a placeholder for the signed-in user's email, parsed
        // once here.
        ServerSearchConditions conditions = ParsingUtils.parseServerConditions(com.google.gson.JsonParser.parseString(
                "{\"requestParams\": [{\"name\": \"by\", \"value\": \"<user.emailAddress>\"}]}"), null);
        // Two users in turn: the same parsed conditions must yield each user's email, so the
        // placeholder is filled in by assignToQuery rather than by the parse.
        for (String email : Arrays.asList("ann@example.com", "bob@example.com")) {
            UserLoginInfo user = new UserLoginInfo();
            user.setEmail(email);
            LoginUtils.loginUser(user);
            // Every pass builds a new Work Orders query, so the value read back comes from this
            // pass's user.
            SelectDataQuery query = conditions.assignToQuery(null, query(WORK_ORDERS));
            assertEquals(email, query.getRequestParams().get(0).getValue());
        }
    }

    // ---- remote data source, through the server replacement ----

    @Test
    public void remoteAddSelectUpdateDeleteReachTheServersRows() throws Exception {
        String a = add(WORK_ORDERS, "customer", "Acme", "hours", "3");
        String b = add(WORK_ORDERS, "customer", "Birch", "hours", "5");
        // The add reached the server: its data file now holds the row's text.
        assertTrue(serverRows().contains("Acme"));
        // Acme has 3 hours and Birch 5, so only Birch exceeds 4.
        assertEquals(Arrays.asList("Birch"), customers(select(where(query(WORK_ORDERS), "hours", AdvancedSearchCondition.GREATER, "4"))));

        // Acme goes from 3 to 6 hours, above the filter's 4.
        assertTrue(manager.update(WORK_ORDERS, a, values("hours", "6")).isSuccess());
        // A second select sees the change: the update dropped the cached select.
        assertEquals(Arrays.asList("Acme", "Birch"), customers(select(where(query(WORK_ORDERS), "hours", AdvancedSearchCondition.GREATER, "4"))));

        assertTrue(manager.remove(WORK_ORDERS, b).isSuccess());
        assertEquals(Arrays.asList("Acme"), customers(select(query(WORK_ORDERS))));
        // The server's file text holds no "Birch" at all, so the remove took the row out of the
        // stored rows.
        assertTrue(!serverRows().contains("Birch"));
    }

    @Test
    public void remoteOrderPagingAndAggregateAreTheServers() throws Exception {
        add(WORK_ORDERS, "customer", "Acme", "hours", "3");
        add(WORK_ORDERS, "customer", "Birch", "hours", "5");
        add(WORK_ORDERS, "customer", "Cedar", "hours", "1");
        // Ascending by hours the rows run Cedar 1, Acme 3, Birch 5.
        SelectDataQuery q = sorted(query(WORK_ORDERS), "hours", SortOption.ASC_SORT_TYPE);
        q.setPageSize(2);
        // With pages of 2, page 1 is the third row only, Birch, while the total counts all 3.
        q.setStart(1);
        DataSourceSelectResult page = select(q);
        assertEquals(3, page.getTotal());
        assertEquals(Arrays.asList("Birch"), customers(page));
        // 3 + 5 + 1 = 9, computed over the whole source and not over the page set on the earlier
        // query.
        assertEquals(9.0, Double.parseDouble(aggregate(WORK_ORDERS, null, "SUM(hours)")), 0.001);
    }

    // ---- offline ----

    @Test
    public void offlineAddIsQueuedAndSentWhenTheConnectionReturns() throws Exception {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                NorranexApplication.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the connection can be put back later.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes Utils.isConnected report false, as the next assertion
        // checks.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(!com.solrafen.norranex.utils.Utils.isConnected());

        String key = add(WORK_ORDERS, "customer", "Offline Co", "hours", "2");
        assertTrue(!serverRows().contains("Offline Co"));
        // The shadow copy answers the select, and the add waits in the pending queue.
        assertEquals(Arrays.asList("Offline Co"), customers(select(query(WORK_ORDERS))));
        // The single add is the single queued change.
        assertEquals(1, new DatasourceSynchronizer(NorranexApplication.getContext(), NorranexApplication.getConfig()).getCount());

        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network alone is not enough; the connectivity broadcast is what the app is
        // expected to react to by sending its queue.
        NorranexApplication.getContext().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        awaitServerRows("Offline Co", 20000);
        assertTrue("the offline add did not reach the server (key " + key + ")", serverRows().contains("Offline Co"));
        // The queue is empty once the sync has run.
        assertEquals(0, pendingCount());
    }

    /** Runs the app until the server's stored rows hold the text, then lets the sync finish. */
    private void awaitServerRows(String text, long timeoutMillis) throws Exception {
        // Returns quietly when the time runs out; the caller's next assertion then reports the
        // failure.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!serverRows().contains(text) && System.currentTimeMillis() < end) {
            // The app only advances when stepped, so each pass steps it and then pauses 50 ms.
            host.step();
            Thread.sleep(50);
        }
        // About one more second of steps after the text appears, so work that follows the server
        // write, such as emptying the queue that pendingCount reads, has time to run.
        for (int i = 0; i < 20; i++) {
            host.step();
            Thread.sleep(50);
        }
    }

    private static int pendingCount() {
        // A new synchronizer is made for each count; the tests rely on it reporting the same queue
        // the app filled and drained.
        return new DatasourceSynchronizer(NorranexApplication.getContext(), NorranexApplication.getConfig()).getCount();
    }

    @Test
    public void offlineUpdateOfAnOfflineAddReachesTheServersRowWithItsKey() throws Exception {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                NorranexApplication.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Made while offline, this key is the one the device handed out, and the update is issued
        // against it before the server has seen the row.
        String temporaryKey = add(WORK_ORDERS, "customer", "Offline Co", "hours", "2");
        assertTrue(manager.update(WORK_ORDERS, temporaryKey, values("hours", "6")).isSuccess());
        // The add and the update are queued as two separate changes.
        assertEquals(2, pendingCount());

        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        NorranexApplication.getContext().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for the updated hours in the server's file, not just for the added row.
        awaitServerRows("\"hours\":\"6\"", 20000);
        assertEquals(0, pendingCount());
        // Drops cached selects so the next select asks the server.
        manager.clearMemoryCache();
        List<Map<String, String>> rows = rows(select(query(WORK_ORDERS)));
        // A single row shows the update landed on the added row instead of making a second one; on
        // failure the message shows the server's file.
        assertEquals(serverRows(), 1, rows.size());
        assertEquals("6", rows.get(0).get("hours"));
    }

    // ---- custom command, invalidation listeners ----

    @Test
    public void customCommandChangesTheServersRow() throws Exception {
        String key = add(WORK_ORDERS, "customer", "Acme", "hours", "3");
        // The "approve" command sets hours to 7 on the row whose primary key the set clause names.
        com.solrafen.norranex.network.commands.CustomListOperationCommand command =
                new com.solrafen.norranex.network.commands.CustomListOperationCommand.Builder("approve")
                        .setUserId(NorranexApplication.getInstance().getUserInfo().getID())
                        .setAppDbId(NorranexApplication.getConfig().getAppDbId())
                        .setDataSourceId(WORK_ORDERS)
                        .setSetClause("{\"norranex_primary_key\":\"" + key + "\"}")
                        .setInputClause("{\"hours\":\"7\"}")
                        .build();
        DataSourceCustomCommandResult result = new com.solrafen.norranex.network.NewNorranexRequestor().executeCustomListOperation(command);
        assertTrue(result.isSuccess());
        // The command bypasses the manager, so the cache is cleared to make the select see the
        // server's change.
        manager.clearMemoryCache();
        assertEquals("7", rows(select(query(WORK_ORDERS))).get(0).get("hours"));

        // This command names key 999 and sets no user id, and it must come back failed with the
        // custom-command error code.
        com.solrafen.norranex.network.commands.CustomListOperationCommand missing =
                new com.solrafen.norranex.network.commands.CustomListOperationCommand.Builder("approve")
                        .setAppDbId(NorranexApplication.getConfig().getAppDbId())
                        .setDataSourceId(WORK_ORDERS)
                        .setSetClause("{\"norranex_primary_key\":\"999\"}")
                        .setInputClause("{\"hours\":\"7\"}")
                        .build();
        DataSourceCustomCommandResult failed = new com.solrafen.norranex.network.NewNorranexRequestor().executeCustomListOperation(missing);
        assertTrue(!failed.isSuccess());
        assertEquals(DataSourceUtils.ERROR_CUSTOM, failed.getErrorCode());
    }

    @Test
    public void invalidationListenersAreToldOfTheirDataSourcesChanges() throws Exception {
        final List<String> heard = new ArrayList<>();
        DataSourceInvalidateListener listener = new DataSourceInvalidateListener() {
            @Override
            public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> keys, Map<String, String> values) {
                // The values passed on delete have no customer entry, so the third line ends in
                // "null".
                heard.add(dataSourceId + " " + reason + " " + keys + " " + values.get("customer"));
            }
        };
        // Registered for Invoices only, so the Work Orders add below must not be heard.
        manager.registerInvalidateListener(listener, INVOICES);
        String key = add(INVOICES, "customer", "Acme");
        manager.update(INVOICES, key, values("customer", "Acme Ltd"));
        manager.remove(INVOICES, key);
        add(WORK_ORDERS, "customer", "Elsewhere");
        // After this, the next Invoices add is not heard either, which the list of three checks.
        manager.unregisterInvalidateListener(listener, INVOICES);
        add(INVOICES, "customer", "Unheard");
        assertEquals(Arrays.asList(
                "2 RECORD_ADDED [" + key + "] Acme",
                "2 RECORD_UPDATED [" + key + "] Acme Ltd",
                "2 RECORD_DELETED [" + key + "] null"), heard);

        heard.clear();
        // Registered with no source id, the listener hears every source; the Work Orders add
        // arrives with id 1.
        manager.registerInvalidateListener(listener);
        add(WORK_ORDERS, "customer", "Heard");
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("1 RECORD_ADDED"));
        // Undoes the registration so the listener does not hear later changes.
        manager.unregisterInvalidateListener(listener);
    }

    @Test
    public void aPackedRequestAnswersEachQueryFromItsOwnSource() throws Exception {
        add(WORK_ORDERS, "customer", "Acme", "hours", "3");
        add(WORK_ORDERS, "customer", "Birch", "hours", "5");
        add(INVOICES, "customer", "Cedar", "hours", "8");
        // As a chart sends its series: remote queries go to the server as one packageRequest.
        com.solrafen.norranex.database.query.PackedDataQuery packed = new com.solrafen.norranex.database.query.PackedDataQuery();
        SelectDataQuery sum = query(WORK_ORDERS);
        sum.setAggregateFunction(AggregateFunction.fromString("SUM(hours)"));
        // addQuery returns the id under which that query's result is fetched from the packed
        // result.
        String sumId = packed.addQuery(sum);
        String whereId = packed.addQuery(where(query(WORK_ORDERS), "hours", AdvancedSearchCondition.GREATER, "4"));
        String localId = packed.addQuery(query(INVOICES));
        com.solrafen.norranex.database.query.DataSourcePackedRequestResult result = manager.packedRequest(packed);
        DataSourceSelectResult sumResult = (DataSourceSelectResult) result.getResultFor(sumId);
        // Acme 3 + Birch 5 = 8; the local Cedar row with 8 hours is not part of this sum.
        assertEquals(8.0, Double.parseDouble(sumResult.getItems().get(0).getValues().get("result").getTextValue()), 0.001);
        assertEquals(Arrays.asList("Birch"), customers((DataSourceSelectResult) result.getResultFor(whereId)));
        assertEquals(Arrays.asList("Cedar"), customers((DataSourceSelectResult) result.getResultFor(localId)));
    }

    @Test
    public void theOfflineToggleKeepsChangesOnTheDeviceUntilItIsTurnedOff() throws Exception {
        // What the action bar's offline item does.
        com.solrafen.norranex.ui.view.DataPreloadManager.getInstance().changeOfflineState();
        // The first toggle takes the app offline, so the add below stays on the device.
        assertTrue(!com.solrafen.norranex.utils.Utils.isConnected());
        add(WORK_ORDERS, "customer", "Toggle Co", "hours", "2");
        assertTrue(!serverRows().contains("Toggle Co"));
        assertEquals(1, pendingCount());

        // The second toggle goes back online, and the queued add then reaches the server.
        com.solrafen.norranex.ui.view.DataPreloadManager.getInstance().changeOfflineState();
        awaitServerRows("Toggle Co", 20000);
        assertTrue(serverRows().contains("Toggle Co"));
        assertEquals(0, pendingCount());
    }

    // ---- helpers ----

    /** The server replacement's stored rows of Work Orders, as its data file holds them. */
    private String serverRows() throws Exception {
        java.nio.file.Path file = serverData.resolve("datasource-" + WORK_ORDERS + ".json");
        // With no file yet the text is empty, so every contains check is false until the server
        // first writes.
        return java.nio.file.Files.exists(file) ? new String(java.nio.file.Files.readAllBytes(file), "UTF-8") : "";
    }

    /** Each test is a fresh app process: the singletons that hold the last test's databases go. */
    private void addInvoices() throws Exception {
        // Sums to 21 hours; the "Ac" rows hold 3 and 1; above 5 are Cedar 8 and Dune 9.
        add(INVOICES, "customer", "Acme", "hours", "3");
        add(INVOICES, "customer", "Acorn", "hours", "1");
        add(INVOICES, "customer", "Cedar", "hours", "8");
        add(INVOICES, "customer", "Dune", "hours", "9");
    }

    private String aggregate(int dataSourceId, SelectDataQuery q, String function) throws Exception {
        // No query means the aggregate covers the whole data source.
        if (q == null) {
            q = query(dataSourceId);
        }
        // Sets the function on the query passed in, so a caller's where clause limits the rows
        // aggregated.
        q.setAggregateFunction(AggregateFunction.fromString(function));
        DataSourceSelectResult result = select(q);
        // Both the local aggregate and the server's single value come back as the "result" value.
        return result.getItems().get(0).getValues().get("result").getTextValue();
    }

    private String add(int dataSourceId, String... keyValues) throws Exception {
        // A failed add or a missing key fails the test here, so callers can use the key straight
        // away.
        DataSourceAddResult result = manager.add(dataSourceId, values(keyValues));
        assertTrue(result.isSuccess());
        assertNotNull(result.getNorranexPrimaryKey());
        return result.getNorranexPrimaryKey();
    }

    /**
     * Takes alternating names and values; an odd count throws on the missing value, and a repeated
     * name keeps its last value.
     */
    private static Map<String, String> values(String... keyValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    /**
     * Sets only the data source id; with no where items, sort or page set, a select returns every
     * row.
     */
    private static SelectDataQuery query(int dataSourceId) {
        SelectDataQuery q = new SelectDataQuery();
        q.setDataSourceId(dataSourceId);
        return q;
    }

    /**
     * Looks the field up in the loaded app's config, so it needs the app started.
     */
    private static DataField field(int dataSourceId, String fieldId) {
        return NorranexApplication.getConfig().getDataSourceById(dataSourceId).getFieldById(fieldId);
    }

    /**
     * Replaces any where items with this single one; its AND comparator has no next item to join.
     */
    private static SelectDataQuery where(SelectDataQuery q, String fieldId, AdvancedSearchCondition condition, String value) {
        List<WhereItem> items = new ArrayList<>();
        items.add(new WhereItem(field(q.getDataSourceId(), fieldId), condition, value, WhereItem.COMPARATOR_AND));
        q.setWhereItems(items);
        return q;
    }

    private static WhereItem item(int dataSourceId, String fieldId, AdvancedSearchCondition condition, String value, String comparator) {
        return new WhereItem(field(dataSourceId, fieldId), condition, value, comparator);
    }

    private static SelectDataQuery whereAll(int dataSourceId, WhereItem... items) {
        SelectDataQuery q = query(dataSourceId);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list.
        q.setWhereItems(new ArrayList<>(Arrays.asList(items)));
        return q;
    }

    /**
     * Replaces the query's sort options with this one field, marked checked.
     */
    private static SelectDataQuery sorted(SelectDataQuery q, String fieldId, String sortType) {
        SortOption sort = new SortOption();
        sort.setFieldId(fieldId);
        sort.setSortType(sortType);
        sort.setChecked(true);
        List<SortOption> sorts = new ArrayList<>();
        sorts.add(sort);
        q.setSortOptions(sorts);
        return q;
    }

    private DataSourceSelectResult select(SelectDataQuery q) throws Exception {
        // selectSync returns the result directly; an unsuccessful select fails the test here.
        DataSourceSelectResult result = manager.selectSync(q);
        assertTrue(result.isSuccess());
        return result;
    }

    private static List<Map<String, String>> rows(DataSourceSelectResult result) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Each item's raw values map field ids to the text stored for them.
        for (DatasourceItem item : result.getItems()) {
            rows.add(item.getRawValues());
        }
        return rows;
    }

    /**
     * Customer names in result order; a row with no customer gives null.
     */
    private static List<String> customers(DataSourceSelectResult result) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : rows(result)) {
            names.add(row.get("customer"));
        }
        return names;
    }
}
