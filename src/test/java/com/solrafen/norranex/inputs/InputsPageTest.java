/*
 * Starts the app against an AppHost server loaded with the inputs-page config, drives each kind of
 * input control through its live views, and checks both the text the view shows and the value the
 * FormView keeps for Submit. Each test opens the host in try-with-resources, starts the main
 * activity, switches to the tab that holds the controls, acts on views, and calls host.step() or
 * until(...) after every action so posted work runs before anything is read back. The private
 * helpers build the multi-step actions on top of the Pages helpers: adding and saving a row of the
 * line list, and picking options from a choice dialog. form, value and message read back results.
 */
package com.solrafen.norranex.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrafen.norranex.host.Pages.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.STableInputValue;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The input controls of a page, through the app as it starts: what a person enters is shown and kept in the form's values. */
@RunWith(RobolectricTestRunner.class)
public class InputsPageTest {

    @Test
    public void textEntriesKeepTheirMasksAndShowTheirMessagesForWrongEntries() throws Exception {
        // The try-with-resources closes the host when the test ends, whether it passes or fails,
        // so one test's server does not carry over to the next.
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"))) {
            TabBottomAppActivity main = start(host);

            // The mask is applied as the digits are typed: nine digits come back grouped 3-2-4, so
            // shown() reads the masked text rather than the raw input.
            type(host, input(main, "in-ssn"), "123456789");
            assertEquals("123-45-6789", shown(main, "in-ssn"));
            type(host, input(main, "in-zip"), "123456789");
            assertEquals("12345-6789", shown(main, "in-zip"));
            type(host, input(main, "in-phone"), "5551234567");
            assertEquals("(555) 123-4567", shown(main, "in-phone"));

            // A wrong entry shows the message the config gives; a right one puts the instructions back.
            type(host, input(main, "in-email"), "not-an-address");
            // message() returns the text under the input only while that view is VISIBLE, so an
            // empty string here means the view is hidden, not that it holds empty text.
            assertEquals("Enter an email address like a@b.com", message(main, "in-email"));
            type(host, input(main, "in-email"), "ann@example.com");
            assertEquals("", message(main, "in-email"));
            type(host, input(main, "in-code"), "abc-12");
            assertEquals("Use three capitals, a dash and two digits", message(main, "in-code"));
            type(host, input(main, "in-code"), "ABC-12");
            // A valid in-code entry brings back its instructions text, unlike in-email above,
            // which returns an empty string once it is valid.
            assertEquals("Like ABC-12", message(main, "in-code"));

            // The form's validation names the first wrong entry with its message.
            type(host, input(main, "in-num"), "150");
            type(host, input(main, "in-short"), "abcdefg");
            // With two wrong entries at once, formValidate reports in-num's message first; once
            // in-num is set to 100, the next call reports in-short's message instead.
            assertEquals("maxNumberExceededMessage", form(main).formValidate().getMessage());
            type(host, input(main, "in-num"), "100");
            assertEquals("maxCharsExceededMessage", form(main).formValidate().getMessage());
            type(host, input(main, "in-short"), "abcde");
            type(host, input(main, "in-web"), "not a site");
            assertEquals("invalidWebAddressMessage", form(main).formValidate().getMessage());
            // getControlId names the control that failed, so both the message and its source can
            // be checked.
            assertEquals("in-web", form(main).formValidate().getControlId());

            assertEquals("ann@example.com", value(main, "in-email"));
            // The SSN keeps its dashes in the form's value too, not only on screen.
            assertEquals("123-45-6789", value(main, "in-ssn"));
            assertEquals("ABC-12", value(main, "in-code"));
        }
    }

    @Test
    public void counterDateTimeYesNoAndRadioGroupTakeWhatIsPicked() throws Exception {
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"))) {
            TabBottomAppActivity main = start(host);
            // openTab gets the tab's label and the id of a control on that tab.
            openTab(host, main, "Pick", "in-count");

            // The counter starts at its minimum and stops at its maximum.
            List<View> counter = new ArrayList<>();
            // The predicate always returns false, so the search never stops early and visits the
            // whole subtree, collecting every shown, clickable ImageView on the way.
            Screen.find(control(main, "in-count"), v -> {
                if (v instanceof ImageView && v.isShown() && v.hasOnClickListeners()) {
                    counter.add(v);
                }
                return false;
            });
            // This relies on tree order: the first collected image is taken as minus and the
            // second as plus.
            View minus = counter.get(0);
            View plus = counter.get(1);
            // Each tap is followed by host.step so the count updates before the next tap.
            for (int i = 0; i < 3; i++) {
                plus.performClick();
                host.step();
            }
            // Starting from its minimum, three taps show 3, so the minimum here is 0: 0, 1, 2, 3.
            // One minus tap below then leaves 2.
            assertEquals("3", shown(main, "in-count"));
            minus.performClick();
            host.step();
            assertEquals("2", value(main, "in-count"));

            // A date and time: the date picker, then the time picker.
            control(main, "in-when").performClick();
            host.step();
            // The date picker comes first; only confirming it opens the time picker, so each one
            // is read as the latest dialog in turn.
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(2026, Calendar.MAY, 4);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(14, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            // The picked moment is kept as an SCalendarValue, and each calendar field is checked
            // against the values set above.
            SCalendarValue when = (SCalendarValue) form(main).getValue().getValueByControlId("in-when");
            Calendar picked = when.getCalendar();
            assertEquals(2026, picked.get(Calendar.YEAR));
            assertEquals(Calendar.MAY, picked.get(Calendar.MONTH));
            assertEquals(4, picked.get(Calendar.DAY_OF_MONTH));
            assertEquals(14, picked.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, picked.get(Calendar.MINUTE));
            // The shown text is the same as the value's text form.
            assertEquals(when.getTextValue(), shown(main, "in-when"));

            control(main, "in-urgent").performClick();
            host.step();
            // One tap on in-urgent turns it to "Yes", read from the "value" field of the value's
            // JSON.
            assertEquals("Yes", form(main).getValue().getValueByControlId("in-urgent").toJson().getString("value"));

            // One radio of the group at a time; the group takes the checked one's value.
            control(main, "r-small").performClick();
            host.step();
            control(main, "r-large").performClick();
            host.step();
            assertTrue(((CompoundButton) control(main, "r-large")).isChecked());
            assertFalse(((CompoundButton) control(main, "r-small")).isChecked());
            assertEquals("large", value(main, "rg-size"));
        }
    }

    @Test
    public void choiceListsTakeTheOptionsPickedFromTheConfigOrFromADataSource() throws Exception {
        // The temporary folder is handed to the server as its data; datasource-1.json holds two
        // rows, Ann and Bob, that the in-customer list offers.
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + "{\"norranex_primary_key\":\"1\",\"customer\":\"Ann\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"customer\":\"Bob\",\"norranex_is_deleted\":\"False\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"), data)) {
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Choices", "in-parts");

            // Two options are checked in one dialog; both the shown text and the kept value join
            // them with a comma and a space.
            choose(host, main, "in-parts", "Pump", "Hose");
            assertEquals("Pump, Hose", shown(main, "in-parts"));
            assertEquals("Pump, Hose", value(main, "in-parts"));

            // Bob comes from the data-source rows written above, not from the config.
            choose(host, main, "in-customer", "Bob");
            assertEquals("Bob", shown(main, "in-customer"));
            assertEquals("Bob", value(main, "in-customer"));
        }
    }

    @Test
    public void aContactPickedFromTheContactsFillsTheFields() throws Exception {
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"))) {
            // Contact id 7 is the one the picked URI below ends in.
            ContactsStandIn.add(7, "Jane", "Roe", "555-0100", "jane@example.com", "Springfield");
            // The permission is granted before start, so the app can go straight on once its
            // explanation dialog is confirmed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Contact", "b-pick");

            // The app says why it wants the contacts first.
            control(main, "b-pick").performClick();
            host.step();
            AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(why);
            why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();

            // The last intent the app sent out is taken as the contact pick; host.answer returns
            // RESULT_OK to main with the contact's URI.
            Intent pick = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
            host.answer(main, pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

            // The fields are filled after the answer is delivered, so the test waits for in-first
            // before reading the others.
            waitFor(host, main, "in-first", "Jane");
            assertEquals("555-0100", shown(main, "in-mobile"));
            assertEquals("jane@example.com", shown(main, "in-mail"));
            assertEquals("Springfield", shown(main, "in-city"));
            assertEquals("jane@example.com", value(main, "in-mail"));
        }
    }

    @Test
    public void multilineRowsAreAddedAndEditedInTheirOwnFormRemovedAndSentBySubmit() throws Exception {
        // The folder starts empty, and the test waits below for submissions.json to appear in it.
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"), data)) {
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Lines", "in-lines");

            addLine(host, main, "Pump", "2");
            waitForLines(host, main, "Pump 2");
            // The part saved before is offered again.
            openLine(host, main);
            // After one saved row, the part field's history holds exactly the part saved before.
            assertEquals(Collections.singletonList("Pump"), input(main, "in-line-part").getHistoryItems());
            fillLine(host, main, "Hose", "5");
            waitForLines(host, main, "Pump 2|Hose 5");

            // A tap on a row opens it in its form; the saved change replaces the row.
            View hose = Screen.find(control(main, "in-lines"), v -> v instanceof TextView && "Hose".contentEquals(((TextView) v).getText()));
            while (hose.getId() != R.id.primary_container) {
                hose = (View) hose.getParent();
            }
            hose.performClick();
            // The row's form is open once its quantity control exists.
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-line-qty") != null, 10000);
            type(host, input(main, "in-line-qty"), "6");
            save(host, main);
            waitForLines(host, main, "Pump 2|Hose 6");

            View remove = Screen.find(control(main, "in-lines"), v -> v.getId() == R.id.remove_action && v.isShown());
            remove.performClick();
            host.step();
            // A confirmation may or may not be shown; the remove is accepted either way, and
            // waitForLines then checks that only Hose 6 is left.
            View confirm = Screen.find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                    && "REMOVE ITEM".contentEquals(((TextView) v).getText()));
            if (confirm != null) {
                confirm.performClick();
                host.step();
            }
            waitForLines(host, main, "Hose 6");

            control(main, "btn-lines-send").performClick();
            // Submit writes submissions.json in the data folder, and the test waits up to 20000
            // for it.
            until(host, () -> Files.exists(data.resolve("submissions.json")), 20000);
            String sent = new String(Files.readAllBytes(data.resolve("submissions.json")), StandardCharsets.UTF_8);
            // The sent text is the failure message; it must hold the edited row and not the
            // removed one.
            assertTrue(sent, sent.contains("Hose") && sent.contains("6") && !sent.contains("Pump"));
        }
    }

    @Test
    public void aDocumentChosenFromTheFilesIsAttached() throws Exception {
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"))) {
            // The file is written under external storage, in DIR, before the app starts.
            File folder = new File(Environment.getExternalStorageDirectory(), "DIR");
            folder.mkdirs();
            File notes = new File(folder, "notes.txt");
            Files.write(notes.toPath(), "pump serial 42".getBytes(StandardCharsets.UTF_8));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Contact", "b-pick");

            control(main, "in-doc").performClick();
            host.step();
            AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no file dialog", files);
            ListView list = files.getListView();
            int index = -1;
            // The loop keeps the last matching index; index stays -1 if no item is notes.txt.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("notes.txt".equals(list.getAdapter().getItem(i))) {
                    index = i;
                }
            }
            assertTrue("notes.txt not offered", index >= 0);
            shadowOf(files).clickOnItem(index);
            host.step();

            assertEquals("Your file was uploaded successfully.", ShadowToast.getTextOfLatestToast());
            SDocumentValue attached = (SDocumentValue) form(main).getValue().getValueByControlId("in-doc");
            // The attached document keeps the absolute path of the chosen file.
            assertEquals(notes.getAbsolutePath(), attached.getPath());
        }
    }

    @Test
    public void aScannedCodeIsShownAndKept() throws Exception {
        try (AppHost host = new AppHost().startServer(config("inputs-page.json"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Pick", "in-count");

            // The scanner opens; the code it reads is the one its camera is shown.
            control(main, "in-scan").performClick();
            // The main looper is run until idle so that the scanner start is recorded before it is
            // peeked at.
            shadowOf(Looper.getMainLooper()).idle();
            // peekNextStartedActivity leaves the intent queued.
            Intent scan = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertNotNull("the scanner did not open: " + ShadowToast.getTextOfLatestToast(), scan);
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            // The extras are put into the captured intent before host.step, and host.current() is
            // then the scanner activity. Once it is finishing, its result code and intent are
            // passed back to main through host.answer.
            scan.putExtra("SCAN_RESULT", "WO-1234").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
            host.step();
            Activity scanner = host.current();
            until(host, scanner::isFinishing, 10000);
            host.answer(main, scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

            // The scan's result is shown, and OK keeps it.
            until(host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.contents_text_view) != null, 10000);
            Dialog result = ShadowDialog.getLatestDialog();
            assertEquals("WO-1234", ((TextView) result.findViewById(R.id.contents_text_view)).getText().toString());
            result.findViewById(R.id.ok).performClick();
            host.step();
            assertEquals("WO-1234", value(main, "in-scan"));
        }
    }

    /** Opens the tab, again if the tap came before the first page was ready (such a tap is lost). */
    private static void addLine(AppHost host, Activity main, String part, String qty) {
        // A blank row form is opened first; fillLine needs its controls to be present.
        openLine(host, main);
        fillLine(host, main, part, qty);
    }

    private static void openLine(AppHost host, Activity main) {
        // The add button is looked up inside in-lines only; if it is missing, the failure message
        // carries Screen.describe's dump of the screen.
        View add = Screen.find(control(main, "in-lines"), v -> v.getId() == R.id.btn_add);
        assertNotNull("no Add New in\n" + Screen.describe(main), add);
        add.performClick();
        // The row form counts as open once in-line-part exists anywhere in the window.
        until(host, () -> findControl(main.getWindow().getDecorView(), "in-line-part") != null, 10000);
    }

    private static void fillLine(AppHost host, Activity main, String part, String qty) {
        // Types into a row form that is already open, then saves it.
        type(host, input(main, "in-line-part"), part);
        type(host, input(main, "in-line-qty"), qty);
        save(host, main);
    }

    /** Saves the row's form (its Save item), answering yes when asked, and waits for the page of the list. */
    private static void save(AppHost host, Activity main) {
        // Save is matched by its shown text, not by an id.
        View save = Screen.find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && "Save".contentEquals(((TextView) v).getText()));
        assertNotNull("no Save on\n" + Screen.describe(main), save);
        save.performClick();
        host.step();
        // The latest dialog may be an earlier one already closed, so it is answered only if it is
        // an AlertDialog that is still showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Saving is done once in-line-part is gone, that is, once the list page is back.
        until(host, () -> findControl(main.getWindow().getDecorView(), "in-line-part") == null, 10000);
    }

    private static void waitForLines(AppHost host, Activity main, String expected) {
        // The wait comes first and the assert second, so a timeout fails with the expected and
        // actual rows side by side.
        until(host, () -> expected.equals(lines(main)), 10000);
        assertEquals(expected, lines(main));
    }

    /** The rows in the form's values: each row's part and quantity. */
    private static String lines(Activity main) {
        STableInputValue value = (STableInputValue) form(main).getValue().getValueByControlId("in-lines");
        StringBuilder text = new StringBuilder();
        // The separator goes only before the second and later rows: rows Pump/2 and Hose/5 give
        // "Pump 2|Hose 5".
        for (STableInputValue.TableRow row : value.getTableRow()) {
            text.append(text.length() > 0 ? "|" : "").append(row.getRow().getValueByControlId("in-line-part").getTextValue())
                    .append(' ').append(row.getRow().getValueByControlId("in-line-qty").getTextValue());
        }
        return text.toString();
    }

    /** Opens the choice list, checks the options with these labels and confirms. */
    static void choose(AppHost host, Activity main, String controlId, String... labels) {
        control(main, controlId).performClick();
        // The dialog must be showing and hold at least one item, because options from a data
        // source can arrive after the dialog opens.
        until(host, () -> ShadowDialog.getLatestDialog() instanceof CustomListDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 0, 10000);
        CustomListDialog dialog = (CustomListDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // populateItems turns the adapter's items into child views, so Screen.find can reach the
        // labels.
        shadowOf(list).populateItems();
        for (String label : labels) {
            View row = Screen.find(list, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
            assertNotNull("no option " + label, row);
            // The tap goes to the list's direct child row, not to the inner text view.
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
        // The positive button confirms all the checked options at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    static FormView form(Activity main) {
        // Only a shown FormView counts, so forms that are not shown are skipped; the first shown
        // one in tree order is returned.
        FormView form = (FormView) Screen.find(main.getWindow().getDecorView(), v -> v instanceof FormView && v.isShown());
        assertNotNull("no form on\n" + Screen.describe(main), form);
        return form;
    }

    /** The control's value in the form's values, as Submit sends it. */
    static String value(Activity main, String controlId) {
        // A control id with no value fails here, naming the id.
        SValue value = form(main).getValue().getValueByControlId(controlId);
        assertNotNull("no value of " + controlId, value);
        return value.getTextValue();
    }

    /** The text under the input: its instructions, or its error message. */
    static String message(Activity main, String controlId) {
        // The cast means message works only for controls that are SEditTextView.
        SEditTextView input = (SEditTextView) control(main, controlId);
        View view = input.getInstructionsPresenter().getView();
        // GONE and INVISIBLE both give the empty string.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
