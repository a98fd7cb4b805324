/*
 * Turns an XML string into a list of flat string maps, one for each node matched by an XPath
 * expression, filling each key from a path relative to that node. An optional count path writes a
 * number read from the document into a one-element array. Any error is logged, and the list
 * gathered so far is returned instead of an exception.
 */
package com.solrafen.norranex.config.controls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class XMLWrapper {

    /**
     * Same as the five-argument form, without reading a count.
     */
    public static ArrayList<Map> parseXml(String xml, String xmlPath, Map<String, String> fields) {
        return parseXml(xml, xmlPath, fields, null, null);
    }

    public static ArrayList<Map> parseXml(String xml, String xmlPath, Map<String, String> fields, String countNode, int[] count) {
        ArrayList<Map> result = new ArrayList<Map>();

        try {
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities; ignore parsers that lack these features
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Timber.w(e, "XML entity features not supported");
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Document doc = builder.parse(inputStream);
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            XPathExpression expr = xpath.compile(xmlPath);

            if (countNode != null && count != null) {
                // Preset to -1 so callers can tell a missing count node from a real count;
                // non-numeric text makes parseInt throw before any record is read, leaving the
                // result empty.
                count[0] = -1;

                XPathExpression countExpr = null;
                countExpr = xpath.compile(countNode);
                // Because of this cast, the count path and the field paths must select elements;
                // an attribute or text node throws, and the exception is caught below.
                Element countElement = (Element) countExpr.evaluate(doc, XPathConstants.NODE);
                if (countElement != null) {
                    count[0] = Integer.parseInt(countElement.getTextContent());
                }
            }

            NodeList list = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
                Map<String, String> map = new HashMap<String, String>();

                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    // Selects the i-th match (XPath indexes from 1) and appends the field path:
                    // xmlPath //item with field path title gives (//item)[2]/title for the second
                    // item.
                    String relative = "(" + xmlPath + ")[" + (i + 1) + "]/" + pair.getValue();

                    XPathExpression fieldXpath = xpath.compile(relative);
                    Element fieldElement = (Element) fieldXpath.evaluate(doc, XPathConstants.NODE);
                    if (fieldElement != null) {
                        String val = fieldElement.getTextContent();
                        map.put(pair.getKey(), val);
                    } else {
                        // Absent fields become empty strings, so every map holds every key of
                        // fields.
                        map.put(pair.getKey(), "");
                    }
                }

                result.add(map);
            }
        } catch (Exception e) {
            Timber.e(e, "XML parse error");
        }
        return result;
    }

}
