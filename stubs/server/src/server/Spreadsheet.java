package server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the stand-in for the app's server: the cells of an uploaded spreadsheet for
 * listOperation multipleadd, as rows of text. It reads the first sheet of an .xlsx workbook (the
 * only kind the app's data upload input sends) and, as well, CSV text (comma or semicolon,
 * RFC 4180 quoting). Numbers are kept as Excel writes them, so a date cell is its serial day
 * number.
 */
class Spreadsheet {

    /**
     * The rows of the file, or null when it is neither an .xlsx workbook nor CSV text.
     */
    static List<List<String>> read(byte[] bytes, String fileName) throws IOException {
        if (bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4) {
            return readXlsx(bytes);
        }
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv") || name.endsWith(".txt")) {
            return readCsv(new String(bytes, StandardCharsets.UTF_8));
        }
        return null;
    }

    private static List<List<String>> readXlsx(byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().startsWith("xl/")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    entries.put(entry.getName(), out.toByteArray());
                }
            }
        }
        List<String> sharedStrings = new ArrayList<>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            for (Element item : elements(parse(entries.get("xl/sharedStrings.xml")).getDocumentElement(), "si")) {
                sharedStrings.add(texts(item));
            }
        }
        byte[] sheet = entries.get(firstSheet(entries));
        if (sheet == null) {
            return null;
        }
        List<List<String>> rows = new ArrayList<>();
        for (Element row : elements(parse(sheet).getDocumentElement(), "row")) {
            List<String> cells = new ArrayList<>();
            int next = 0;
            for (Element cell : elements(row, "c")) {
                int column = cell.hasAttribute("r") ? column(cell.getAttribute("r")) : next;
                while (cells.size() < column) {
                    cells.add("");
                }
                cells.add(cellText(cell, sharedStrings));
                next = column + 1;
            }
            rows.add(cells);
        }
        return rows;
    }

    /**
     * The path of the workbook's first sheet, from workbook.xml and its relationships.
     */
    private static String firstSheet(Map<String, byte[]> entries) throws IOException {
        byte[] workbook = entries.get("xl/workbook.xml");
        byte[] relationships = entries.get("xl/_rels/workbook.xml.rels");
        if (workbook != null && relationships != null) {
            List<Element> sheets = elements(parse(workbook).getDocumentElement(), "sheet");
            if (!sheets.isEmpty()) {
                String id = sheets.get(0).getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                for (Element relationship : elements(parse(relationships).getDocumentElement(), "Relationship")) {
                    if (relationship.getAttribute("Id").equals(id)) {
                        String target = relationship.getAttribute("Target");
                        return target.startsWith("/") ? target.substring(1) : "xl/" + target;
                    }
                }
            }
        }
        return "xl/worksheets/sheet1.xml";
    }

    private static String cellText(Element cell, List<String> sharedStrings) {
        String type = cell.getAttribute("t");
        if ("inlineStr".equals(type)) {
            List<Element> inline = elements(cell, "is");
            return inline.isEmpty() ? "" : texts(inline.get(0));
        }
        List<Element> values = elements(cell, "v");
        String value = values.isEmpty() ? "" : values.get(0).getTextContent();
        switch (type) {
            case "s":
                int index = Integer.parseInt(value.trim());
                return index < sharedStrings.size() ? sharedStrings.get(index) : "";
            case "b":
                return "1".equals(value.trim()) ? "true" : "false";
            default:
                return value;
        }
    }

    /**
     * The zero-based column of a cell reference such as "AB12".
     */
    private static int column(String reference) {
        int column = 0;
        for (char c : reference.toCharArray()) {
            if (c < 'A' || c > 'Z') {
                break;
            }
            column = column * 26 + (c - 'A' + 1);
        }
        return column - 1;
    }

    private static String texts(Element element) {
        StringBuilder text = new StringBuilder();
        for (Element t : elements(element, "t")) {
            text.append(t.getTextContent());
        }
        return text.toString();
    }

    private static List<Element> elements(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            result.add((Element) node);
        }
        return result;
    }

    private static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Not a spreadsheet: " + e.getMessage(), e);
        }
    }

    private static List<List<String>> readCsv(String text) {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        int firstLineEnd = text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n');
        String firstLine = text.substring(0, firstLineEnd);
        char delimiter = firstLine.chars().filter(c -> c == ';').count() > firstLine.chars().filter(c -> c == ',').count() ? ';' : ',';
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
