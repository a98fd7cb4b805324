/*
 * Drives the app through its screens from a test: each action clicks or edits and then calls
 * host.step, so the app's pending work runs before the next check. start launches and waits for
 * the main activity and its first page. The other helpers find controls by control id among shown
 * SView views, and until polls a condition while stepping the host.
 */
package com.solrafen.norranex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.STextInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;

import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What a person does on the app's pages: start it, tap tabs, type, pick dates, and wait for what a control shows. */
public final class Pages {

    private Pages() {
    }

    /** Taps the date input and picks the day in the picker that opens, as a person would. */
    public static void pickDate(AppHost host, Activity main, String controlId, int year, int month, int day) {
        // The month goes to DatePickerDialog.updateDate, which counts months from 0. The dialog is
        // taken as the latest one shown, so the click must open it during the following step.
        control(main, controlId).performClick();
        host.step();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no date picker for " + controlId, dialog);
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    public static TabBottomAppActivity start(AppHost host) {
        host.launch();
        // Waits up to 30 seconds of wall time; a null result means another screen is current,
        // which the message names.
        TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
        assertNotNull("main screen not reached; now at " + host.current(), main);
        // The first tab's page is built once its form has loaded.
        until(host, () -> findAnyControl(main.getWindow().getDecorView()), 10000);
        return main;
    }

    public static Path config(String name) {
        return Paths.get("src/test/resources/configs", name);
    }

    /** Taps the tab until the control of its page shows: a tap made while the app is still busy may be lost. */
    public static void openTab(AppHost host, Activity main, String tab, String controlId) {
        // At most three taps, and none if the control already shows; each tap then waits up to 10
        // seconds for it.
        for (int i = 0; i < 3 && findControl(main.getWindow().getDecorView(), controlId) == null; i++) {
            tapTab(host, main, tab);
            until(host, () -> findControl(main.getWindow().getDecorView(), controlId) != null, 10000);
        }
    }

    public static void tapTab(AppHost host, Activity main, String name) {
        View title = Screen.findTab(main.getWindow().getDecorView(), name);
        assertNotNull("no \"" + name + "\" tab:\n" + Screen.describe(main), title);
        ((View) title.getParent()).performClick();
        host.step();
    }

    /** Types as a person would: the text arrives in the input, its watchers pass it on. */
    public static void type(AppHost host, STextInputView input, String text) {
        input.requestFocus();
        // Replaces the whole text through the Editable, so the input's text watchers see one
        // change from the old text to the new.
        input.getText().replace(0, input.getText().length(), text);
        host.step();
    }

    public static STextInputView input(Activity main, String controlId) {
        return (STextInputView) control(main, controlId);
    }

    public static String shown(Activity main, String controlId) {
        View view = control(main, controlId);
        // The control must be an SEditTextView; another kind fails with a ClassCastException.
        return ((SEditTextView) view).getText().toString();
    }

    public static View control(Activity main, String controlId) {
        View found = findControl(main.getWindow().getDecorView(), controlId);
        assertNotNull("no control " + controlId + ":\n" + Screen.describe(main), found);
        return found;
    }

    /** Steps the host until the field shows the text; fails with what it shows then. */
    public static void waitFor(AppHost host, Activity main, String controlId, String expected) {
        until(host, () -> {
            View view = findControl(main.getWindow().getDecorView(), controlId);
            return view != null && expected.equals(((SEditTextView) view).getText().toString());
        }, 10000);
        // until returns quietly on timeout, so this assertion is what fails, with the text
        // actually shown and a dump of the screen.
        assertEquals(controlId + " on\n" + Screen.describe(main), expected, shown(main, controlId));
    }

    public static void until(AppHost host, BooleanSupplier done, long millis) {
        // Wall-clock limit: each round steps the host once and sleeps 50 ms, so 10000 ms allows
        // about 200 rounds. The condition is checked first, so one already true costs no step.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until done or out of time.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether a control of a page shows (the form that holds the page is a control too, shown before its page). */
    public static boolean findAnyControl(View view) {
        return Screen.find(view, v -> v instanceof SView && !(v instanceof FormView) && v.isShown()) != null;
    }

    public static View findControl(View view, String controlId) {
        // Only shown views count, so a control on a tab that is not open is not found.
        return Screen.find(view, v -> v instanceof SView && v.isShown() && controlId.equals(((SView<?>) v).getControlId()));
    }
}
