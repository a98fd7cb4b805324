/*
 * Checks that reports saved by a form's submit appear in the report list and open through links
 * fetched from the server. The test fills and submits the order form, waits for two rows in local
 * data source -1, then rewrites them as incomplete with no link or file, so the list has to ask
 * the server again. Each list row is tapped, its confirm dialog accepted and a new ACTION_VIEW
 * intent counted through views(); afterwards the stored rows and the sent intents are
 * cross-checked. installPdfViewer runs before any report is opened, so the view intent can resolve
 * to an installed activity.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The report list of report-list.json: the reports the "New order" form's submit saved, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class ReportListTest {

    @Test
    public void theSavedReportsAreListedAndOpenedThroughTheirLinksFromTheServer() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("report-list.json"), data)) {
            installPdfViewer();
            TabBottomAppActivity main = start(host);
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-customer") != null, 10000);
            type(host, input(main, "in-customer"), "Acme");
            control(main, "btn-submit-order").performClick();
            // The submit saves two reports; up to 30 seconds are allowed for both to land.
            until(host, () -> savedReports().size() == 2, 30000);
            List<DatasourceItem> saved = savedReports();
            assertEquals(2, saved.size());
            // Reports the server had not finished when it answered: kept without their links and files.
            for (DatasourceItem report : saved) {
                // Copies the raw values so every other field is kept and only the three below are
                // overwritten.
                Map<String, String> values = new HashMap<>(report.getRawValues());
                values.put("isComplete", "false");
                values.put("reportUrl", "");
                values.put("localPath", "");
                DataSourceManager.getInstance().update(-1, report.getPrimaryKey(), values, true);
            }

            tapTab(host, main, "Reports");
            until(host, () -> rows(main) != null && rows(main).getChildCount() == 2, 10000);
            String list = Screen.describe(main);
            // Splitting on the row title prefix gives one more part than there are matches: two
            // rows give three parts, so any other count fails.
            assertTrue(list, list.split("\"New work order ").length == 3);

            // Each row opens its report in the viewer, downloaded through the link that the server
            // gives for it (getReportLink).
            for (int i = 0; i < 2; i++) {
                // The count and dialog taken before the tap let the waits below tell a new dialog
                // and a new view intent from earlier ones.
                int before = views(host).size();
                Dialog last = ShadowDialog.getLatestDialog();
                Thread.sleep(600); // the list drops a tap within half a second of the last one as a repeat
                rows(main).getChildAt(i).performClick();
                until(host, () -> ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing(), 10000);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Accepting the dialog's positive button starts the download; the wait ends once a
                // new view intent has been sent.
                until(host, () -> views(host).size() > before, 10000);
                // Exactly one view intent per tap; a second one would push the count past before +
                // 1.
                assertEquals(Screen.describe(main), before + 1, views(host).size());
            }
            // Both now hold their links from the server, marked complete, and their files were opened.
            Set<String> linked = new HashSet<>();
            for (DatasourceItem report : savedReports()) {
                Map<String, String> values = report.getRawValues();
                // Only rows whose stored link equals the server's report link built from their
                // reportId count as linked; each of these must also be marked complete, and its
                // local file name is collected.
                if (("http://127.0.0.1:8080/reports/" + values.get("reportId") + ".pdf").equals(values.get("reportUrl"))) {
                    assertEquals("true", values.get("isComplete"));
                    linked.add(new File(values.get("localPath")).getName());
                }
            }
            // Two distinct file names mean each report got its own file.
            assertEquals(linked.toString(), 2, linked.size());
            for (Intent view : views(host)) {
                assertEquals("application/pdf", view.getType());
                // Every view intent must point at one of the collected files, matched by the last
                // path segment of its data URI.
                assertTrue(view.getDataString() + " not in " + linked, linked.contains(view.getData().getLastPathSegment()));
            }
        }
    }

    private static RecyclerView rows(TabBottomAppActivity main) {
        // Takes the first shown RecyclerView; callers check for null because the list may not be
        // on screen yet.
        return (RecyclerView) Screen.find(main.getWindow().getDecorView(), v -> v instanceof RecyclerView && v.isShown());
    }

    /**
     * Keeps only the ACTION_VIEW intents among everything the host recorded as sent to other apps,
     * in the order given.
     */
    private static List<Intent> views(AppHost host) {
        List<Intent> views = new ArrayList<>();
        for (Intent intent : host.sentToOtherApps()) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                views.add(intent);
            }
        }
        return views;
    }

    /** A PDF viewer app on the device, as the report's view intent looks for one. */
    private static void installPdfViewer() throws Exception {
        // Registers the activity with the package manager shadow and adds a filter for
        // ACTION_VIEW, the default category and the PDF MIME type, so intent resolution can match
        // the report's view intent.
        ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(NorranexApplication.getContext().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Reads every row of data source -1 synchronously into a fresh list; any checked failure is
     * rethrown unchecked so the call can sit inside an until(...) condition.
     */
    private static List<DatasourceItem> savedReports() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-1);
        try {
            return new ArrayList<>(DataSourceManager.getInstance().selectSync(query).getItems());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
