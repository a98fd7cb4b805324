/*
 * Runs under Robolectric as a JUnit test so the Android activities can run on the JVM; AppHost
 * owns the server and the app for as long as the test runs.
 */
package com.solrafen.norranex;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The program's start (the README's start command, not part of the test suite): starts the app-server
 * replacement with the app config given as -Dconfig (default: the one it ships), launches the launcher
 * activity, follows the app to its main screen and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty property means no -Dconfig was given, and it is passed on as null so that
        // AppHost uses its shipped config.
        String config = System.getProperty("config", "");
        try (AppHost host = new AppHost().startServer(config.isEmpty() ? null : Paths.get(config))) {
            host.launch();
            // A null from runUntil fails the start, and the error describes whatever screen the
            // app is on instead.
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 60000);
            if (main == null) {
                throw new AssertionError("The app did not reach its main screen; it shows:\n" + Screen.describe(host.current()));
            }
            host.step();
            System.out.println("\n=== " + Screen.describe(main));
        }
    }
}
