/*
 * Runs the app against a local server whose data sources are JSON files in a temporary folder, and
 * checks three kinds of many-row input from input-rows.json. Each test writes the rows of its
 * sources with rows before starting, drives the pages through Pages, and reads the server's
 * results back with read. tableRows checks the form's value rather than the screen, and options
 * reads the choices from the list dialog.
 */
package com.solrafen.norranex.inputs;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.STableInputValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Inputs of many rows (input-rows.json): a table of a data source's rows, a spreadsheet import, a list narrowed by its parent. */
@RunWith(RobolectricTestRunner.class)
public class InputRowsTest {

    @Test
    public void theTableShowsTheRowsOfTheOrderTypedAndSubmitSendsThoseKept() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Source 2 has parts for orders 7 and 8; only Pump and Hose belong to order 7, so typing 7
        // should show those two in file order.
        rows(data, 2, "{\"norranex_primary_key\":\"1\",\"orderId\":\"7\",\"part\":\"Pump\",\"qty\":\"2\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"orderId\":\"8\",\"part\":\"Valve\",\"qty\":\"1\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"3\",\"orderId\":\"7\",\"part\":\"Hose\",\"qty\":\"5\",\"norranex_is_deleted\":\"False\"}");
        try (AppHost host = new AppHost().startServer(config("input-rows.json"), data)) {
            TabBottomAppActivity main = start(host);
            // The table holds the parts of the order typed.
            type(host, input(main, "in-order"), "7");
            // until only waits; the assertEquals after it reports what the table held if time ran
            // out.
            until(host, () -> "Pump 2|Hose 5".equals(tableRows(main)), 15000);
            assertEquals("Pump 2|Hose 5", tableRows(main));

            // The first remove button belongs to the top row, Pump, which leaves Hose.
            rowButtons(main, R.id.btn_remove).get(0).performClick();
            host.step();
            until(host, () -> "Hose 5".equals(tableRows(main)), 10000);
            assertEquals("Hose 5", tableRows(main));

            control(main, "btn-send").performClick();
            // The submission is read from the server's submissions file: Hose's quantity 5 must be
            // there, and neither the removed Pump nor Valve of the other order.
            until(host, () -> read(data, "submissions").contains("Hose"), 20000);
            String sent = read(data, "submissions");
            assertTrue(sent, sent.contains("\"5\"") && !sent.contains("Pump") && !sent.contains("Valve"));
        }
    }

    @Test
    public void aSpreadsheetFromTheFilesIsImportedIntoTheDataSource() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("input-rows.json"), data)) {
            // The file goes into the DIR folder of external storage, with the storage permission
            // granted, before the app starts, for the import to list it.
            File folder = new File(Environment.getExternalStorageDirectory(), "DIR");
            folder.mkdirs();
            xlsx(new File(folder, "orders.xlsx"), new String[][]{{"customer", "hours"}, {"Acme", "3"}, {"Globex", "5"}});
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Import", "b-import");

            control(main, "b-import").performClick();
            host.step();
            // Picks the second entry of the dialog the import button opens, which leads to the
            // list of files.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            host.step();
            AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = files.getListView();
            int index = -1;
            // Searches the offered names; if several matched the last would win, and -1 stays when
            // none does.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("orders.xlsx".equals(list.getAdapter().getItem(i))) {
                    index = i;
                }
            }
            assertTrue("orders.xlsx not offered", index >= 0);
            shadowOf(files).clickOnItem(index);

            // Waits for any toast, then checks it is the success text; a failure toast would end
            // the wait too and fail here.
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 20000);
            assertEquals("Your file was uploaded successfully.", ShadowToast.getTextOfLatestToast());
            // The imported rows land in the server's file for data source 1.
            String rows = read(data, "datasource-1");
            assertTrue(rows, rows.contains("\"Acme\"") && rows.contains("\"Globex\""));
        }
    }

    @Test
    public void theSitesOfferedAreThoseOfTheRegionPicked() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Source 3 holds regions by code and source 4 sites pointing at a region code: North has
        // Pier and Mill, South only Depot.
        rows(data, 3, "{\"norranex_primary_key\":\"1\",\"code\":\"N\",\"region\":\"North\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"code\":\"S\",\"region\":\"South\",\"norranex_is_deleted\":\"False\"}");
        rows(data, 4, "{\"norranex_primary_key\":\"1\",\"site\":\"Pier\",\"regionCode\":\"N\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"site\":\"Depot\",\"regionCode\":\"S\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"3\",\"site\":\"Mill\",\"regionCode\":\"N\",\"norranex_is_deleted\":\"False\"}");
        try (AppHost host = new AppHost().startServer(config("input-rows.json"), data)) {
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Sites", "in-region");

            InputsPageTest.choose(host, main, "in-region", "South");
            // Each choice of region narrows the site options, whose order follows the source rows.
            assertEquals("[Depot]", options(host, main, "in-site").toString());
            InputsPageTest.choose(host, main, "in-region", "North");
            assertEquals("[Pier, Mill]", options(host, main, "in-site").toString());
            InputsPageTest.choose(host, main, "in-site", "Mill");
            assertEquals("Mill", InputsPageTest.value(main, "in-site"));
        }
    }

    /** The options the choice list offers, read from its dialog, which is then closed. */
    private static List<String> options(AppHost host, Activity main, String controlId) {
        control(main, controlId).performClick();
        // Waits for a shown CustomListDialog with at least one item, since the options may arrive
        // after the click.
        until(host, () -> ShadowDialog.getLatestDialog() instanceof CustomListDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 0, 10000);
        assertTrue("no options: " + ShadowToast.getTextOfLatestToast(), ShadowDialog.getLatestDialog() instanceof CustomListDialog);
        CustomListDialog dialog = (CustomListDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Robolectric does not lay out the ListView, so populateItems makes its row views from the
        // adapter before they are read.
        shadowOf(list).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's label is its first TextView with text, depth first.
            View label = Screen.find(list.getChildAt(i), v -> v instanceof TextView && ((TextView) v).getText().length() > 0);
            labels.add(((TextView) label).getText().toString());
        }
        // Cancels the dialog so the next choice starts from a closed list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        return labels;
    }

    /** The table's rows in the form's values: each row's part and quantity. */
    private static String tableRows(Activity main) {
        View table = findControl(main.getWindow().getDecorView(), "in-parts");
        if (table == null) {
            return null;
        }
        // Climbs from the table control to the FormView that holds it, whose value has the table's
        // rows.
        while (!(table instanceof FormView)) {
            table = (View) table.getParent();
        }
        STableInputValue value = (STableInputValue) ((FormView) table).getValue().getValueByControlId("in-parts");
        // Null while the form has no table value yet, which keeps until polling.
        if (value == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (STableInputValue.TableRow row : value.getTableRow()) {
            // Rows are joined by |, part and quantity by a space, as in Pump 2|Hose 5.
            text.append(text.length() > 0 ? "|" : "").append(row.getRow().getValueByControlId("in-part").getTextValue())
                    .append(' ').append(row.getRow().getValueByControlId("in-qty").getTextValue());
        }
        return text.toString();
    }

    /** The edit or remove buttons of the table's rows, top to bottom. */
    private static List<View> rowButtons(Activity main, int id) {
        List<View> buttons = new ArrayList<>();
        // The predicate collects every match and answers false, so find visits the whole tree and
        // its null result is ignored.
        Screen.find(control(main, "in-parts"), v -> {
            if (v.getId() == id) {
                buttons.add(v);
            }
            return false;
        });
        return buttons;
    }

    private static void rows(Path data, int dataSourceId, String rows) throws Exception {
        // Each source file holds its rows in a JSON array, with nextKey and owners beside them.
        Files.write(data.resolve("datasource-" + dataSourceId + ".json"),
                ("{\"nextKey\":9,\"owners\":{},\"rows\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A one-sheet workbook of inline strings, as a spreadsheet program saves it. */
    private static void xlsx(File file, String[][] cells) throws Exception {
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (String[] row : cells) {
            sheet.append("<row>");
            for (String cell : row) {
                // Each cell is an inline string, so numbers such as 3 and 5 are stored as text
                // too.
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheet.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    private static String read(Path data, String document) {
        Path file = data.resolve(document + ".json");
        try {
            // A file not yet written reads as empty, so the contains checks inside until keep
            // polling instead of throwing.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
