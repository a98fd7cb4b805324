package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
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
        Path data = seed();
        try (AppHost host = new AppHost().startServer(config("orders-list.json"), data)) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Orders");
            until(host, () -> Screen.describe(main).contains("\"Cyd\""), 10000);
            String rows = Screen.describe(main);
            // The rows in the list's sort order, each with its cell's fields.
            assertTrue(rows, rows.indexOf("\"Ann\"") < rows.indexOf("\"Bob\"") && rows.indexOf("\"Bob\"") < rows.indexOf("\"Cyd\""));
            assertTrue(rows, rows.contains("\"Roof\""));

            SEditTextView search = (SEditTextView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.simpleSearchInput && v.isShown());
            search.setText("Bob");
            tap(host, main, R.id.simpleSearchButton);
            until(host, () -> !Screen.describe(main).contains("\"Ann\""), 10000);
            String found = Screen.describe(main);
            assertTrue(found, found.contains("\"Bob\"") && !found.contains("\"Cyd\""));

            // Add: the list's default form, its fields named after the data source's fields.
            search.setText("");
            tap(host, main, R.id.addToolbarButton);
            until(host, () -> Screen.describe(main).contains("\"Customer\""), 10000);
            type(host, field(main, "Customer"), "Dee");
            type(host, field(main, "Description"), "Gate");
            tapText(host, main, "Submit");
            until(host, () -> Screen.describe(main).contains("\"Dee\""), 10000);
            String added = Screen.describe(main);
            assertTrue(added, added.contains("\"Gate\"") && added.contains("\"Ann\""));
            String stored = new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("\"Dee\"") && stored.contains("\"Gate\""));

            // Edit: the row's edit button opens the form on the row's values.
            tap(host, main, R.id.editToolbarButton);
            tapInRow(host, main, "Bob", R.id.edit_button);
            until(host, () -> Screen.describe(main).contains("\"Door\"") && Screen.describe(main).contains("Submit"), 10000);
            type(host, field(main, "Description"), "Window");
            tapText(host, main, "Submit");
            until(host, () -> Screen.describe(main).contains("\"Window\""), 10000);
            assertTrue(Screen.describe(main), !Screen.describe(main).contains("\"Door\""));
            stored = new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("\"Window\"") && !stored.contains("\"Door\""));

            // Delete: the row leaves the list and the server.
            tap(host, main, R.id.editToolbarButton);
            tapInRow(host, main, "Cyd", R.id.delete_button);
            until(host, () -> !Screen.describe(main).contains("\"Cyd\""), 10000);
            until(host, () -> !read(data).contains("\"Cyd\""), 10000);
            assertTrue(read(data), !read(data).contains("\"Cyd\"") && read(data).contains("\"Ann\""));
        }
    }

    private static void tap(AppHost host, Activity main, int id) {
        View button = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
        assertNotNull("no button " + id + ":\n" + Screen.describe(main), button);
        button.performClick();
        host.step();
    }

    /** The text input whose hint is the given text. */
    private static STextInputView field(Activity main, String hint) {
        View edit = Screen.find(main.getWindow().getDecorView(),
                v -> v instanceof EditText && v.isShown() && hint.contentEquals(((EditText) v).getHint()));
        assertNotNull("no input " + hint + ":\n" + Screen.describe(main), edit);
        while (!(edit instanceof STextInputView)) {
            edit = (View) edit.getParent();
        }
        return (STextInputView) edit;
    }

    private static void tapText(AppHost host, Activity main, String text) {
        View button = Screen.find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no " + text + ":\n" + Screen.describe(main), button);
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

            tap(host, main, R.id.shareToolbarButton);
            tapInRow(host, main, "Ann", R.id.checkbox);
            tapInRow(host, main, "Cyd", R.id.checkbox);
            tap(host, main, R.id.sendToolbarButton);
            until(host, () -> host.sentToOtherApps().stream().anyMatch(i -> i.toString().contains("SEND")
                    || i.hasExtra(Intent.EXTRA_INTENT)), 15000);

            // The mail app gets the PDF that the server made of the chosen rows.
            Intent sent = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            Intent mail = sent.hasExtra(Intent.EXTRA_INTENT) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
            assertTrue(mail.toString(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].equals("office@example.com"));
            Object stream = mail.getExtras().get(Intent.EXTRA_STREAM);
            Uri pdf = stream instanceof Uri ? (Uri) stream : ((java.util.List<Uri>) stream).get(0);
            String text;
            try (PDDocument document = Loader.loadPDF(fileOf(main, pdf))) {
                text = new PDFTextStripper().getText(document);
            }
            assertTrue(text, text.contains("Ann") && text.contains("Roof") && text.contains("Cyd") && !text.contains("Bob"));
        }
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
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String root = uri.getPathSegments().get(0);
        File dir = root.equals("files") ? context.getFilesDir()
                : root.equals("cache") ? context.getCacheDir()
                : root.equals("external_files") ? context.getExternalFilesDir(null)
                : context.getExternalCacheDir();
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    /** Taps the button of the list's row that shows the text. */
    private static void tapInRow(AppHost host, Activity main, String text, int id) {
        View cell = Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView
                && Screen.find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null);
        assertNotNull("no row " + text + ":\n" + Screen.describe(main), cell);
        View button = Screen.find(cell, v -> v.getId() == id && v.isShown());
        assertNotNull("no button in row " + text + ":\n" + Screen.describe(main), button);
        button.performClick();
        host.step();
    }

    private static String read(Path data) {
        try {
            return new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String row(int key, String customer, String description) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\""
                + description + "\",\"due\":\"2026-03-0" + key + "\",\"norranex_is_deleted\":\"False\"}";
    }
}
