/*
 * Builds a blank one-page PDF with PDFBox in a temporary data directory, lists it in reports.json
 * there, and starts AppHost's server with the pdf-template config and that directory. Once a shown
 * NorranexPdfFormView is found, the test checks the text field's margins against the page's scale.
 * It then types, ticks the checkbox, taps the frame taken as Submit, and waits for
 * submissions.json to hold both values.
 */
package com.solrafen.norranex.ui.view.pdf;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A form drawn over its PDF template (configs/pdf-template.json: "pdfTemplate" served by the server
 * replacement, "viewAsPdf"): its controls' overlays sit on the template's page, take what is typed and
 * tapped there into the form, and the form submits it.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTemplateFormTest {

    @Test
    public void valuesTypedAndTappedOnTheTemplatesOverlaysAreSubmitted() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        File template = data.resolve("order-sheet.pdf").toFile();
        // A new PDPage() is US Letter in PDFBox, 612 by 792 points, which is where the 612 used
        // for the scale below comes from.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(template);
        }
        Files.write(data.resolve("reports.json"), ("{\"order-sheet\":{\"name\":\"order-sheet.pdf\",\"file\":\"" + template.getAbsolutePath()
                + "\",\"contentType\":\"application/pdf\"}}").getBytes(StandardCharsets.UTF_8));

        try (AppHost host = new AppHost().startServer(config("pdf-template.json"), data)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.find(main.getWindow().getDecorView(), v -> v instanceof NorranexPdfFormView && v.isShown()) != null, 10000);
            View page = Screen.find(main.getWindow().getDecorView(), v -> v instanceof NorranexPdfFormView && v.isShown());
            assertNotNull("the form is not shown over its template:\n" + Screen.describe(main), page);

            // Each control's overlay sits at its frame on the template's page (612 points wide here).
            EditText customer = Screen.find(page, EditText.class);
            // Page points map to pixels by the view's width over 612: a view 1224 pixels wide
            // gives scale 2, so frames at 72 and 100 points expect margins of 144 and 200, with
            // the int cast truncating any fraction.
            float scale = page.getWidth() / 612f;
            assertTrue(page.getWidth() > 0);
            assertEquals((int) (72 * scale), ((FrameLayout.LayoutParams) customer.getLayoutParams()).leftMargin);
            assertEquals((int) (100 * scale), ((FrameLayout.LayoutParams) customer.getLayoutParams()).topMargin);
            customer.setText("Acme");
            CheckBox urgent = Screen.find(page, CheckBox.class);
            urgent.performClick();
            host.step();

            // Submit has no label to match, so it is the first clickable FrameLayout found inside
            // the page other than the page itself; any other clickable frame found first would be
            // tapped instead.
            View submit = Screen.find(page, v -> v instanceof FrameLayout && v != page && v.hasOnClickListeners());
            assertNotNull("no Submit on the page:\n" + Screen.describe(main), submit);
            submit.performClick();
            Path submissions = data.resolve("submissions.json");
            until(host, () -> Files.exists(submissions), 30000);
            String sent = new String(Files.readAllBytes(submissions), StandardCharsets.UTF_8);
            // The ticked checkbox must arrive as Yes; the whole submitted text is the failure
            // message.
            assertTrue(sent, sent.contains("\"Acme\"") && sent.contains("\"Yes\""));
        }
    }
}
