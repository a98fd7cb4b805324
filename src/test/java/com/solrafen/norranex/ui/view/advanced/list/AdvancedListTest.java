/*
 * Robolectric tests of the work-order list against a local test server: listing in sort order,
 * simple and advanced search, sorting, adding, editing, deleting, paging, row detail, sharing as a
 * PDF, and read-only permissions. Each test writes datasource-1.json into a fresh temp directory
 * and starts the server with a page config inside try-with-resources. It then drives the app
 * through helpers that find views by id, hint or text, click them and call host.step so the posted
 * work runs. Changes are checked twice: on screen through Screen.describe, and in the file the
 * server rewrites.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.STextInputView;

import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The work-order list of a page, bound to the server's data source. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedListTest {

    @Test
    public void theListShowsTheServersRowsInOrderSearchesAndAddsEditsAndDeletesRowsOnTheServer() throws Exception {
        // The path is kept so later steps can read back the file the server writes.
        Path data = seed();
        try (AppHost host = new AppHost().startServer(config("orders-list.json"), data)) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Orders");
            // Cyd comes last in the list's order, so once it is described the first fetch is
            // bound.
            until(host, () -> Screen.describe(main).contains("\"Cyd\""), 10000);
            String rows = Screen.describe(main);
            // The rows in the list's sort order, each with its cell's fields.
            assertTrue(rows, rows.indexOf("\"Ann\"") < rows.indexOf("\"Bob\"") && rows.indexOf("\"Bob\"") < rows.indexOf("\"Cyd\""));
            assertTrue(rows, rows.contains("\"Roof\""));

            // Only the shown search input is taken.
            SEditTextView search = (SEditTextView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.simpleSearchInput && v.isShown());
            search.setText("Bob");
            tap(host, main, R.id.simpleSearchButton);
            // Ann vanishing marks the search result as bound; after that Bob must remain and Cyd
            // must be gone.
            until(host, () -> !Screen.describe(main).contains("\"Ann\""), 10000);
            String found = Screen.describe(main);
            assertTrue(found, found.contains("\"Bob\"") && !found.contains("\"Cyd\""));

            // Add: the list's default form, its fields named after the data source's fields.
            search.setText("");
            tap(host, main, R.id.addToolbarButton);
            // The form's labels come from the data source's field names, so Customer appearing
            // means the form is open.
            until(host, () -> Screen.describe(main).contains("\"Customer\""), 10000);
            type(host, field(main, "Customer"), "Dee");
            type(host, field(main, "Description"), "Gate");
            tapText(host, main, "Submit");
            until(host, () -> Screen.describe(main).contains("\"Dee\""), 10000);
            String added = Screen.describe(main);
            assertTrue(added, added.contains("\"Gate\"") && added.contains("\"Ann\""));
            // Reading the server's file shows the add reached storage and not only the screen.
            String stored = new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("\"Dee\"") && stored.contains("\"Gate\""));

            // Edit: the row's edit button opens the form on the row's values.
            tap(host, main, R.id.editToolbarButton);
            tapInRow(host, main, "Bob", R.id.edit_button);
            // The form opens prefilled with Bob's description Door; waiting for both Door and
            // Submit keeps typing from starting before the form is there.
            until(host, () -> Screen.describe(main).contains("\"Door\"") && Screen.describe(main).contains("Submit"), 10000);
            type(host, field(main, "Description"), "Window");
            tapText(host, main, "Submit");
            until(host, () -> Screen.describe(main).contains("\"Window\""), 10000);
            assertTrue(Screen.describe(main), !Screen.describe(main).contains("\"Door\""));
            stored = new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
            // The stored description is replaced, so no Door is left anywhere in the file.
            assertTrue(stored, stored.contains("\"Window\"") && !stored.contains("\"Door\""));

            // Delete: the row leaves the list and the server.
            tap(host, main, R.id.editToolbarButton);
            tapInRow(host, main, "Cyd", R.id.delete_button);
            until(host, () -> !Screen.describe(main).contains("\"Cyd\""), 10000);
            // The screen can update before the server writes, so the file is polled on its own.
            until(host, () -> !read(data).contains("\"Cyd\""), 10000);
            assertTrue(read(data), !read(data).contains("\"Cyd\"") && read(data).contains("\"Ann\""));
        }
    }

    static void tap(AppHost host, Activity main, int id) {
        // The toolbar's buttons come with the menu, which the screen may build a step later.
        until(host, () -> Screen.find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown()) != null, 5000);
        // Looked up again because the wait only reports a boolean; the assert shows the screen's
        // description if the wait ran out.
        View button = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
        assertNotNull("no button " + id + ":\n" + Screen.describe(main), button);
        button.performClick();
        // step runs the click's posted work before the caller checks the screen.
        host.step();
    }

    /** The text input whose hint is the given text. */
    static STextInputView field(Activity main, String hint) {
        // Matches the EditText by its hint, then climbs to the STextInputView that type takes; the
        // climb has no stop, so the hint must belong to an input inside an STextInputView.
        View edit = Screen.find(main.getWindow().getDecorView(),
                v -> v instanceof EditText && v.isShown() && hint.contentEquals(((EditText) v).getHint()));
        assertNotNull("no input " + hint + ":\n" + Screen.describe(main), edit);
        while (!(edit instanceof STextInputView)) {
            edit = (View) edit.getParent();
        }
        return (STextInputView) edit;
    }

    static void tapText(AppHost host, Activity main, String text) {
        View button = Screen.find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no " + text + ":\n" + Screen.describe(main), button);
        // The matched TextView may be a label inside a larger button, so the climb stops at the
        // first clickable ancestor.
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        host.step();
    }

    @Test
    public void chosenRowsAreSharedAsTheServersPdfInAMail() throws Exception {
        Path data = seed();
        try (AppHost host = new AppHost().startServer(config("orders-list.json"), data)) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Orders");
            until(host, () -> Screen.describe(main).contains("\"Cyd\""), 10000);

            // Share mode puts a checkbox on each row; Ann and Cyd are chosen and Bob is left out.
            tap(host, main, R.id.shareToolbarButton);
            tapInRow(host, main, "Ann", R.id.checkbox);
            tapInRow(host, main, "Cyd", R.id.checkbox);
            tap(host, main, R.id.sendToolbarButton);
            // The mail can be sent directly or wrapped in a chooser that carries it in
            // EXTRA_INTENT, so either shape ends the wait; the longer limit leaves time for the
            // server to build the PDF.
            until(host, () -> host.sentToOtherApps().stream().anyMatch(i -> i.toString().contains("SEND")
                    || i.hasExtra(Intent.EXTRA_INTENT)), 15000);

            // The mail app gets the PDF that the server made of the chosen rows.
            Intent sent = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            // Unwraps a chooser so the checks below see the mail intent itself.
            Intent mail = sent.hasExtra(Intent.EXTRA_INTENT) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
            assertTrue(mail.toString(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].equals("office@example.com"));
            Object stream = mail.getExtras().get(Intent.EXTRA_STREAM);
            // EXTRA_STREAM holds a single Uri for one attachment or a list for several; the first
            // is taken.
            Uri pdf = stream instanceof Uri ? (Uri) stream : ((java.util.List<Uri>) stream).get(0);
            String text;
            try (PDDocument document = Loader.loadPDF(fileOf(main, pdf))) {
                text = new PDFTextStripper().getText(document);
            }
            // The PDF must hold the chosen rows' customers and a description, and nothing of Bob,
            // who was not chosen.
            assertTrue(text, text.contains("Ann") && text.contains("Roof") && text.contains("Cyd") && !text.contains("Bob"));
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            // Sixty rows named with %02d (C01 to C60) keep every name distinct, so C60 matches one
            // row only.
            rows.append(i > 1 ? "," : "").append(row(i, String.format("C%02d", i), "Job " + i));
        }
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":61,\"owners\":{},\"rows\":[" + rows + "]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), data)) {
            TabBottomAppActivity main = start(host);
            RecyclerView list = Screen.find(main.getWindow().getDecorView(), RecyclerView.class);
            until(host, () -> list.getAdapter().getItemCount() > 0, 10000);
            // The first page: the server's page size of rows, the rest not yet asked for.
            assertEquals(50, list.getAdapter().getItemCount());
            // The last row in sight (once the list is laid out): the loading row under it while the next page comes.
            until(host, () -> {
                // The scroll is repeated inside the poll because the first call can come before
                // layout; the count reaches 51 once the loading row is added under the 50 rows.
                list.scrollBy(0, 100000);
                return list.getAdapter().getItemCount() == 51;
            }, 10000);
            assertEquals(51, list.getAdapter().getItemCount());
            // The second page brings the remaining 10 rows, 50 + 10 = 60, and the loading row is
            // gone.
            until(host, () -> list.getAdapter().getItemCount() == 60, 10000);
            assertEquals(60, list.getAdapter().getItemCount());
            list.scrollBy(0, 100000);
            until(host, () -> shows(main, "C60"), 10000);
            assertTrue(Screen.describe(main), shows(main, "C60"));
            // The last page is in: at the end again, no loading row, nothing more asked for.
            list.scrollBy(0, -200);
            list.scrollBy(0, 100000);
            // Checked right after the scroll with no wait, so a loading row added by it would read
            // as 61.
            assertEquals(60, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void theSortAndAdvancedSearchScreensReorderAndNarrowTheList() throws Exception {
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), seed())) {
            TabBottomAppActivity main = start(host);
            until(host, () -> shows(main, "Cyd"), 10000);

            // Sort: the customer's order turned to descending.
            tap(host, main, R.id.sortToolbarButton);
            // dialog steps first, so the sort dialog is shown before its window is read.
            View sort = dialog(host);
            View customer = Screen.find(sort, v -> v.getId() == R.id.sort_item_field && "Customer".contentEquals(((TextView) v).getText()));
            assertNotNull(describe(sort), customer);
            ((View) customer.getParent()).findViewById(R.id.sort_item_order).performClick();
            tapText(host, sort, "Sort");
            // order joins the shown customers top to bottom, so a descending sort reads Cyd Bob
            // Ann.
            until(host, () -> order(main).equals("Cyd Bob Ann"), 10000);
            assertEquals("Cyd Bob Ann", order(main));

            // Advanced search: customer equals Bob.
            tap(host, main, R.id.advancedSearchToolbarButton);
            View search = dialog(host);
            View label = Screen.find(search, v -> v instanceof TextView && "Customer:".contentEquals(((TextView) v).getText()));
            assertNotNull(describe(search), label);
            ViewGroup row = (ViewGroup) label.getParent();
            // The condition spinner shares the label's row; the item that is EQUALS, compared by
            // identity, is selected.
            android.widget.Spinner condition = (android.widget.Spinner) Screen.find(row, v -> v instanceof android.widget.Spinner);
            for (int i = 0; i < condition.getCount(); i++) {
                if (condition.getItemAtPosition(i) == com.solrafen.norranex.config.AdvancedSearchCondition.EQUALS) {
                    condition.setSelection(i);
                }
            }
            host.step();
            // The value input sits in the row after the label's row, so it is reached as the next
            // child of their shared parent once step has applied the chosen condition.
            ViewGroup rows = (ViewGroup) row.getParent();
            EditText value = (EditText) Screen.find(rows.getChildAt(rows.indexOfChild(row) + 1), v -> v instanceof EditText && v.isShown());
            assertNotNull(describe(search), value);
            value.setText("Bob");
            tapText(host, search, "Search");
            until(host, () -> order(main).equals("Bob"), 10000);
            assertEquals("Bob", order(main));
        }
    }

    @Test
    public void aTapOnARowOpensItsDetailWithTheRowsFields() throws Exception {
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), seed())) {
            TabBottomAppActivity main = start(host);
            until(host, () -> shows(main, "Bob"), 10000);
            rowOf(main, "Bob").performClick();
            host.step();
            // The detail opens on a new activity, so the wait checks the list is gone from main
            // and Door is on the current screen.
            until(host, () -> !shows(main, "Ann") && shows(host.current(), "Door"), 10000);
            String detail = Screen.describe(host.current());
            // Bob's detail must show his customer, his description and the due value from his key,
            // in display form, with no list row left.
            assertTrue(detail, detail.contains("\"Bob\"") && detail.contains("\"Door\"") && detail.contains("3/3/2026")
                    && !detail.contains("\"Ann\""));
        }
    }

    @Test
    public void aReadOnlyListOffersNoChangesAndANoMatchSearchShowsTheEmptyMessage() throws Exception {
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), seed())) {
            TabBottomAppActivity main = start(host);
            until(host, () -> shows(main, "Cyd"), 10000);
            // The list's permissions name no user type: no add, no edit or delete.
            assertNull(Screen.find(main.getWindow().getDecorView(), v -> (v.getId() == R.id.addToolbarButton
                    || v.getId() == R.id.editToolbarButton) && v.isShown()));
            assertNull(Screen.find(main.getWindow().getDecorView(), v -> (v.getId() == R.id.edit_button
                    || v.getId() == R.id.delete_button) && v.isShown()));

            SEditTextView search = (SEditTextView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.simpleSearchInput && v.isShown());
            search.setText("Zed");
            tap(host, main, R.id.simpleSearchButton);
            // Zed matches no row, so the list's empty message replaces the rows.
            until(host, () -> shows(main, "No work orders yet"), 10000);
            assertTrue(Screen.describe(main), shows(main, "No work orders yet") && !shows(main, "Cyd"));
        }
    }

    private static boolean shows(Activity activity, String text) {
        return Screen.find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The customers of the list's rows, top to bottom. */
    private static String order(Activity main) {
        RecyclerView list = Screen.find(main.getWindow().getDecorView(), RecyclerView.class);
        StringBuilder out = new StringBuilder();
        // Only attached child views are read, which covers the three seeded rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = Screen.find(list.getChildAt(i), v -> v instanceof TextView && v.isShown()
                    && ((TextView) v).getText().toString().matches("Ann|Bob|Cyd"));
            if (name != null) {
                out.append(out.length() > 0 ? " " : "").append(((TextView) name).getText());
            }
        }
        return out.toString();
    }

    /** The window of the dialog that opened last. */
    private static View dialog(AppHost host) {
        host.step();
        // ShadowDialog gives the most recently shown dialog, so the dialog wanted must be the
        // latest one opened.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        // The predicate always returns false, so the search ends without a match and the lambda
        // gathers each shown text on the way.
        Screen.find(view, v -> {
            if (v instanceof TextView && v.isShown()) {
                out.append(((TextView) v).getText()).append('\n');
            }
            return false;
        });
        return out.toString();
    }

    /**
     * Searches a given root such as a dialog window and clicks the matched TextView itself,
     * without climbing to a clickable parent.
     */
    private static void tapText(AppHost host, View root, String text) {
        View button = Screen.find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no " + text + ":\n" + describe(root), button);
        button.performClick();
        host.step();
    }

    static View rowOf(Activity main, String text) {
        // Unlike the gallery's cell lookup, the row itself needs no isShown; any RecyclerView
        // child with the text matches.
        View cell = Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView
                && Screen.find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null);
        assertNotNull("no row " + text + ":\n" + Screen.describe(main), cell);
        return cell;
    }

    private static Path seed() throws java.io.IOException {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":4,\"owners\":{},\"rows\":["
                + row(1, "Cyd", "Fence") + "," + row(2, "Ann", "Roof") + "," + row(3, "Bob", "Door") + "]}")
                .getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** The file behind a URI of the app's FileProvider (file_provider_paths.xml), or a file URI. */
    private static File fileOf(Context context, Uri uri) {
        // A file URI maps straight to its path.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The first segment names the FileProvider root; for the path /cache/x.pdf the root is
        // cache, and substring(5 + 2) drops both slashes and the root, leaving x.pdf under the
        // cache directory. Any root not listed falls back to the external cache directory.
        String root = uri.getPathSegments().get(0);
        File dir = root.equals("files") ? context.getFilesDir()
                : root.equals("cache") ? context.getCacheDir()
                : root.equals("external_files") ? context.getExternalFilesDir(null)
                : context.getExternalCacheDir();
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    /** Taps the button of the list's row that shows the text. */
    static void tapInRow(AppHost host, Activity main, String text, int id) {
        View cell = rowOf(main, text);
        View button = Screen.find(cell, v -> v.getId() == id && v.isShown());
        assertNotNull("no button in row " + text + ":\n" + Screen.describe(main), button);
        button.performClick();
        host.step();
    }

    private static String read(Path data) {
        try {
            // The checked IOException becomes an AssertionError, so the read can run inside a
            // lambda that declares none.
            return new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String row(int key, String customer, String description) {
        // Each row's due value is built from its key; the detail test reads it back in display
        // form.
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\""
                + description + "\",\"due\":\"2026-03-0" + key + "\",\"norranex_is_deleted\":\"False\"}";
    }
}
