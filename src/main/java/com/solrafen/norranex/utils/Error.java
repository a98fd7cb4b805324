/*
 * Pulls the message out of a server error reply by parsing it as XML, falling back to the raw
 * reply when parsing fails.
 */
package com.solrafen.norranex.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import timber.log.Timber;

/**
 * An error the server sends as XML, "<error>message</error>".
 */
public class Error {

    private final String error;

    private Error(String error) {
        this.error = error;
    }

    /**
     * The message is the text of the root element; a reply that is not XML is its own message.
     */
    public static Error GetErrorFromXML(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes instead of being replaced during parsing.
            factory.setExpandEntityReferences(false);
            String text = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getTextContent();
            return new Error(text.trim());
        } catch (Exception e) {
            Timber.e(e, "Not an XML error: %s", xml);
            // Any failure lands here, so a plain-text reply keeps its full text; a null reply
            // gives a null message.
            return new Error(xml);
        }
    }

    public String getError() {
        return error;
    }
}
