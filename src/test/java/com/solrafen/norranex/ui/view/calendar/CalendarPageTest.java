/*
 * Seeds the calendar's data source with five one-hour events, four in the current month and one in
 * the next, all placed relative to today so the test runs in any month. The single test then walks
 * the month page, the agenda below it, an event's detail, paging to the next month and adding an
 * event through the toolbar's add action. currentPage() finds the pager's shown page by its tag,
 * while eventsCount(), dayCell(), agendaDay() and eventRow() read that page and the agenda,
 * polling through until() where content arrives later. serverRows() reads the server's data file
 * back to find the added event.
 */
package com.solrafen.norranex.ui.view.calendar;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.viewpager.widget.ViewPager;

import com.solrafen.norranex.calendar.AgendaView;
import com.solrafen.norranex.calendar.MonthDayView;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar tab over the Visits rows of the server replacement (configs/calendar.json): events on
 * three days of this month and one of the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPageTest {

    @Test
    public void theMonthCountsItsEventsTheAgendaListsEachDayInTimeOrderPagingShowsTheNextMonthAndAnAddedEventLandsInTheDataSource() throws Exception {
        Calendar month = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        // next is one month after now; only its year and month are used, through day().
        next.add(Calendar.MONTH, 1);
        Path data = Files.createTempDirectory("server-data");
        // Events per day: the 3rd at 14 and 9, the 10th at 11, the 20th at 8 and next month's 5th
        // at 10; nextKey 6 follows the five keys.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":6,\"owners\":{},\"rows\":["
                + row(1, "Roof", month, 3, 14) + "," + row(2, "Boiler", month, 3, 9) + ","
                + row(3, "Gate", month, 10, 11) + "," + row(4, "Pump", month, 20, 8) + ","
                + row(5, "Fence", next, 5, 10) + "]}").getBytes(StandardCharsets.UTF_8));

        try (AppHost host = new AppHost().startServer(config("calendar.json"), data)) {
            TabBottomAppActivity main = start(host);
            View page = currentPage(main);
            // Four events fall in this month, so the count reads "4 events".
            until(host, () -> "4 events".equals(eventsCount(currentPage(main))), 10000);
            assertEquals(title(month), ((TextView) page.findViewById(com.norranex.work_order_invoice.R.id.title)).getText().toString());

            // A tap on the 3rd shows that day in the agenda, its events by start time.
            dayCell(currentPage(main), 3).performClick();
            host.step();
            // On the 3rd, Boiler at 9 comes before Roof at 14 although Roof was seeded first,
            // which shows the time order.
            assertEquals(List.of("Boiler", "Roof"), agendaDay(host, main, day(month, 3)));
            dayCell(currentPage(main), 10).performClick();
            host.step();
            assertEquals(List.of("Gate"), agendaDay(host, main, day(month, 10)));

            // A tap on an event opens its detail.
            eventRow(main, "Gate").performClick();
            // The detail is read from whatever activity host.current() returns, leaving out the
            // agenda's own rows that carry the same title.
            until(host, () -> detailShows(host, "Gate"), 10000);
            assertTrue("no detail of Gate:\n" + Screen.describe(host.current()), detailShows(host, "Gate"));
            host.current().onBackPressed();
            host.step();

            // Paging on shows the next month and its one event (the page is back once its pager is).
            until(host, () -> main.findViewById(com.norranex.work_order_invoice.R.id.viewPager) != null, 10000);
            ViewPager pager = main.findViewById(com.norranex.work_order_invoice.R.id.viewPager);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            // The next month holds one event, giving the singular "1 event".
            until(host, () -> "1 event".equals(eventsCount(currentPage(main))), 10000);
            assertEquals(title(next), ((TextView) currentPage(main).findViewById(com.norranex.work_order_invoice.R.id.title)).getText().toString());
            dayCell(currentPage(main), 5).performClick();
            host.step();
            assertEquals(List.of("Fence"), agendaDay(host, main, day(next, 5)));

            // The add button opens the event dialog; its event lands in the data source.
            ((View) Screen.find(main.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView)).performClick();
            host.step();
            android.widget.ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Picks the first entry of the action list, which opens the event editor dialog.
            actions.performItemClick(null, 0, 0);
            host.step();
            AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText title = (EditText) Screen.find(editor.getWindow().getDecorView(), v -> v instanceof EditText);
            title.setText("Gutter");
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The new event is sent to the server, and the raw data file is searched for its
            // title.
            until(host, () -> serverRows(data).contains("Gutter"), 10000);
            assertTrue(serverRows(data), serverRows(data).contains("Gutter"));
            // It starts at the picked day's start, before the 10 o'clock event.
            until(host, () -> "2 events".equals(eventsCount(currentPage(main))), 10000);
            assertEquals(serverRows(data), List.of("Gutter", "Fence"), agendaDay(host, main, day(next, 5)));
        }
    }

    private static String row(int key, String title, Calendar month, int day, int hour) {
        // The start is the given day at local midnight plus the hour; it is written in UTC, so the
        // stored text shifts with the default time zone: at UTC+2, the 3rd at 14 is stored as
        // 12:00Z on the 3rd.
        Calendar start = day(month, day);
        start.set(Calendar.HOUR_OF_DAY, hour);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String from = utc.format(start.getTime());
        // The end is always one hour after the start.
        start.add(Calendar.HOUR_OF_DAY, 1);
        return "{\"norranex_primary_key\":\"" + key + "\",\"title\":\"" + title + "\",\"notes\":\"\",\"start\":\"" + from
                + "\",\"end\":\"" + utc.format(start.getTime()) + "\",\"norranex_is_deleted\":\"False\"}";
    }

    private static Calendar day(Calendar month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight of the set year, month
        // and day.
        c.clear();
        c.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
        return c;
    }

    private static String title(Calendar month) {
        // "LLLL" gives the stand-alone month name, followed by the four-digit year, in the default
        // locale, as the page title shows it.
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.getTime());
    }

    private static String serverRows(Path data) {
        try {
            return new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failed read gives an empty string, which the polling callers treat as not found
            // yet.
            return "";
        }
    }

    /** The month page the pager shows. */
    private static View currentPage(TabBottomAppActivity main) {
        ViewPager pager = main.findViewById(com.norranex.work_order_invoice.R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Each page's tag holds its position as an Integer; the page whose tag equals the
            // current item is the shown one, and null comes back while none matches.
            if (Integer.valueOf(pager.getCurrentItem()).equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    private static String eventsCount(View page) {
        if (page == null) {
            return null;
        }
        // Takes the first TextView ending in "event" or "events", covering "1 event" and plural
        // counts; && binds tighter than ||, so each side is a complete check.
        View count = Screen.find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("event")
                || v instanceof TextView && ((TextView) v).getText().toString().endsWith("events"));
        return count == null ? null : ((TextView) count).getText().toString();
    }

    private static View dayCell(View page, int day) {
        // Only cells at full opacity with that day number count, so a cell with the same number at
        // another alpha is skipped.
        View cell = Screen.find(page, v -> v instanceof MonthDayView && v.getAlpha() == 1f && ((MonthDayView) v).getDayNumber() == day);
        assertNotNull("no day " + day, cell);
        return cell;
    }

    private static boolean detailShows(AppHost host, String text) {
        return Screen.find(host.current().getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.equals(((TextView) v).getText().toString()) && !isAgendaRow(v)) != null;
    }

    private static boolean isAgendaRow(View v) {
        View p = v;
        // Climbs through the parent views up to the root, answering true at the first AgendaView
        // ancestor.
        while (p.getParent() instanceof View) {
            p = (View) p.getParent();
            if (p instanceof AgendaView) {
                return true;
            }
        }
        return false;
    }

    /** The titles of the events under the day's title row of the agenda. */
    private static List<String> agendaDay(AppHost host, TabBottomAppActivity main, Calendar day) {
        AgendaView agenda = (AgendaView) Screen.find(main.getWindow().getDecorView(), v -> v instanceof AgendaView);
        // Agenda headers use the locale's full date format, so the day's header is found by that
        // exact text.
        String dayTitle = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(day.getTime());
        List<String> titles = new ArrayList<>();
        until(host, () -> {
            titles.clear();
            boolean inDay = false;
            // Plain TextView rows are day headers that switch inDay on or off; other rows after
            // the matching header are event rows whose second child holds the title, so a header
            // for the 3rd followed by two event rows gives Boiler, Roof.
            for (int i = 0; i < agenda.getChildCount(); i++) {
                View row = agenda.getChildAt(i);
                if (row instanceof TextView) {
                    inDay = dayTitle.equals(((TextView) row).getText().toString());
                } else if (inDay) {
                    titles.add(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
                }
            }
            // Polls until at least one title sits under the header, rebuilding the list on each
            // try.
            return !titles.isEmpty();
        }, 5000);
        // Returns a copy because the lambda reused the same list on every poll.
        return new ArrayList<>(titles);
    }

    private static View eventRow(TabBottomAppActivity main, String title) {
        AgendaView agenda = (AgendaView) Screen.find(main.getWindow().getDecorView(), v -> v instanceof AgendaView);
        for (int i = 0; i < agenda.getChildCount(); i++) {
            View row = agenda.getChildAt(i);
            // Event rows are the ViewGroup children, their second child holding the title, as in
            // agendaDay.
            if (row instanceof ViewGroup && title.equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) {
                return row;
            }
        }
        // Fails the test at once rather than returning null to the caller.
        throw new AssertionError("no event row " + title);
    }
}
