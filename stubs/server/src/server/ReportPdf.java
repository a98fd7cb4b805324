package server;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the report of a form submission, a PDF (made with
 * Apache PDFBox) with the form's title, the time, and one "label: value" line per submitted
 * value, wrapped and continued on new pages as needed. Characters the standard Helvetica font
 * cannot show are written as "?".
 */
class ReportPdf {

    private static final float MARGIN = 50;
    private static final float TITLE_SIZE = 16;
    private static final float TEXT_SIZE = 11;
    private static final float LEADING = 15;

    private final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /**
     * One line of the report: a label and its value.
     */
    static class Line {
        final String label;
        final String value;

        Line(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * PDFBox keeps the list of the machine's fonts it looks up for the standard fonts in a cache
     * file, in the user's home unless told otherwise: this keeps it in dir (the data folder).
     */
    static void keepFontCacheIn(Path dir) {
        if (System.getProperty("pdfbox.fontcache") == null) {
            System.setProperty("pdfbox.fontcache", dir.toAbsolutePath().toString());
        }
    }

    byte[] make(String title, String subtitle, List<Line> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            document.getDocumentInformation().setTitle(title);
            PDRectangle size = PDRectangle.A4;
            float width = size.getWidth() - 2 * MARGIN;
            Page page = new Page(document, size);
            page.write(bold, TITLE_SIZE, showable(bold, title));
            page.write(regular, TEXT_SIZE - 2, showable(regular, subtitle));
            page.skip();
            for (Line line : lines) {
                String label = showable(bold, line.label) + ": ";
                List<String> wrapped = wrap(showable(regular, line.value), width - bold.getStringWidth(label) / 1000 * TEXT_SIZE);
                for (int i = 0; i < wrapped.size(); i++) {
                    page = page.room(document, size);
                    page.writeLabelled(i == 0 ? label : "", bold.getStringWidth(label) / 1000 * TEXT_SIZE, wrapped.get(i));
                }
            }
            page.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The text with line breaks as spaces and every character the font can't encode as "?".
     */
    private static String showable(PDType1Font font, String text) {
        StringBuilder result = new StringBuilder();
        String value = text == null ? "" : text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        for (int offset = 0; offset < value.length(); ) {
            int codePoint = value.codePointAt(offset);
            String character = new String(Character.toChars(codePoint));
            try {
                font.encode(character);
                result.append(character);
            } catch (IllegalArgumentException | IOException e) {
                result.append('?');
            }
            offset += Character.charCount(codePoint);
        }
        return result.toString();
    }

    private List<String> wrap(String text, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && regular.getStringWidth(candidate) / 1000 * TEXT_SIZE > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
            // a single word wider than the line is cut
            while (regular.getStringWidth(line.toString()) / 1000 * TEXT_SIZE > width && line.length() > 1) {
                int cut = line.length() - 1;
                while (cut > 1 && regular.getStringWidth(line.substring(0, cut)) / 1000 * TEXT_SIZE > width) {
                    cut--;
                }
                lines.add(line.substring(0, cut));
                line = new StringBuilder(line.substring(cut));
            }
        }
        lines.add(line.toString());
        return lines;
    }

    /**
     * A page being written, top to bottom.
     */
    private class Page {
        private final PDPageContentStream content;
        private float y;

        Page(PDDocument document, PDRectangle size) throws IOException {
            PDPage page = new PDPage(size);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            y = size.getHeight() - MARGIN;
        }

        void write(PDType1Font font, float fontSize, String text) throws IOException {
            y -= fontSize + 4;
            content.beginText();
            content.setFont(font, fontSize);
            content.newLineAtOffset(MARGIN, y);
            content.showText(text);
            content.endText();
        }

        void writeLabelled(String label, float labelWidth, String value) throws IOException {
            y -= LEADING;
            content.beginText();
            content.setFont(bold, TEXT_SIZE);
            content.newLineAtOffset(MARGIN, y);
            content.showText(label);
            content.endText();
            content.beginText();
            content.setFont(regular, TEXT_SIZE);
            content.newLineAtOffset(MARGIN + labelWidth, y);
            content.showText(value);
            content.endText();
        }

        void skip() {
            y -= LEADING / 2;
        }

        /**
         * This page when another line fits, else a new one.
         */
        Page room(PDDocument document, PDRectangle size) throws IOException {
            if (y - LEADING >= MARGIN) {
                return this;
            }
            close();
            return new Page(document, size);
        }

        void close() throws IOException {
            content.close();
        }
    }
}
