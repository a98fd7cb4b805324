package com.solrafen.norranex.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.applayouts.BottomNavigationBar.BottomNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBottomAppActivityTest {

    @Test
    public void showsTheTabsAndTheFirstTabsPageAndATapOnATabChangesThePage() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            host.step();

            String first = Screen.describe(main);
            // The config's three tabs and the first tab's form: labels, text inputs and its submit button.
            for (String shown : new String[]{"\"New order\"", "\"Orders\"", "\"Invoice\"",
                    "SSimpleLabelView \"Customer\"", "\"Customer name\"", "SCustomButtonView \"Submit work order\""}) {
                assertTrue(shown + " not shown:\n" + first, first.contains(shown));
            }

            // A tap on the second tab's view in the bottom bar.
            BottomNavigationBar bar = find(main.getWindow().getDecorView(), BottomNavigationBar.class);
            assertNotNull("no bottom bar:\n" + first, bar);
            View tabTitle = findTitle(bar, "Orders");
            assertNotNull("no \"Orders\" tab:\n" + first, tabTitle);
            ((View) tabTitle.getParent()).performClick();
            host.step();

            String second = Screen.describe(main);
            assertFalse("the first tab's page is still shown:\n" + second, second.contains("\"Customer name\""));
            // The second tab's page: the orders list, still empty.
            assertTrue("the second tab's page is not shown:\n" + second, second.contains("SAdvancedListView"));
            assertTrue("the second tab's page is not shown:\n" + second, second.contains("\"No work orders yet\""));
        }
    }

    private static View findTitle(View view, String text) {
        if (view.getId() == R.id.fixed_bottom_navigation_title && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTitle(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
