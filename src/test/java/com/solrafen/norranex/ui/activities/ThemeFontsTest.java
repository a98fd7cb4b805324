package com.solrafen.norranex.ui.activities;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The theme's font (theme-fonts.json names "Georgia"), downloaded from the server and drawn by a label. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFontsTest {

    @Test
    public void aLabelIsDrawnInTheThemesFontFromTheServer() throws Exception {
        // The server holds the font file under the theme's name: a font this machine has.
        Path data = Files.createTempDirectory("server-data");
        Files.createDirectories(data.resolve("fonts"));
        byte[] font = Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        Files.write(data.resolve("fonts/Georgia.ttf"), font);
        try (AppHost host = new AppHost().startServer(config("theme-fonts.json"), data)) {
            TabBottomAppActivity main = start(host);
            TextView label = (TextView) control(main, "lbl-themed");
            File downloaded = new File(main.getFilesDir(), "fonts/Georgia");
            System.out.println("FONT " + label.getTypeface() + " " + org.robolectric.shadow.api.Shadow.extract(label.getTypeface()) + " files " + java.util.Arrays.toString(downloaded.getParentFile().list()));
            assertTrue("the font was not downloaded", downloaded.isFile());
            assertArrayEquals(font, Files.readAllBytes(downloaded.toPath()));
            assertNotEquals(Typeface.DEFAULT, label.getTypeface());
        }
    }
}
