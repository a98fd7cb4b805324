/*
 * Checks that a theme font named in the config is fetched from the test server, stored in the
 * app's files directory and used for a label's typeface. The test puts a real TrueType file in the
 * server's data folder under the theme's name. It then compares the stored bytes and the family
 * name that the Robolectric typeface shadow records.
 */
package com.solrafen.norranex.ui.activities;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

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
        // Real font bytes are needed, since the app builds a typeface from the downloaded file.
        byte[] font = machineFont();
        Files.write(data.resolve("fonts/Georgia.ttf"), font);
        try (AppHost host = new AppHost().startServer(config("theme-fonts.json"), data)) {
            TabBottomAppActivity main = start(host);
            TextView label = (TextView) control(main, "lbl-themed");
            // The app stores the font under fonts/ by the theme's name, without the .ttf extension
            // the server uses.
            File downloaded = new File(main.getFilesDir(), "fonts/Georgia");
            // The app keeps the downloaded font under its name, and the label is drawn in the typeface made from it.
            assertTrue("the font was not downloaded", downloaded.isFile());
            assertArrayEquals(font, Files.readAllBytes(downloaded.toPath()));
            ShadowLegacyTypeface typeface = Shadow.extract(label.getTypeface());
            // The legacy typeface shadow keeps the family name the typeface was made from, which
            // must be the stored file's name.
            assertEquals(downloaded.getName(), typeface.getFontDescription().getFamilyName());
        }
    }

    /** A TrueType font of this machine: one of its system fonts, else the one PDFBox (on the class path) carries. */
    private static byte[] machineFont() throws java.io.IOException {
        // System fonts are tried first; sorting the walk makes the chosen file the same on every
        // run of one machine.
        Path fonts = Paths.get("/usr/share/fonts");
        if (Files.isDirectory(fonts)) {
            // try-with-resources closes the walk's stream, which holds open directory handles.
            try (java.util.stream.Stream<Path> files = Files.walk(fonts)) {
                java.util.Optional<Path> ttf = files.filter(p -> p.toString().endsWith(".ttf")).sorted().findFirst();
                if (ttf.isPresent()) {
                    return Files.readAllBytes(ttf.get());
                }
            }
        }
        // Fallback when that folder is missing or holds no .ttf file: the font resource inside
        // PDFBox on the class path.
        try (java.io.InputStream in = ThemeFontsTest.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            return in.readAllBytes();
        }
    }
}
