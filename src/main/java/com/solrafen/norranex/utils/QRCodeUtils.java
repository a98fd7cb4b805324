package com.solrafen.norranex.utils;

import android.net.MailTo;

import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {

    /**
     * possible content field names
     */
    public final static String CONTENT_FIELD_NAME = "N";
    public final static String CONTENT_FIELD_ADDRESS = "ADR";
    public final static String CONTENT_FIELD_NOTE = "NOTE";
    public final static String CONTENT_FIELD_PHONE = "TEL";
    public final static String CONTENT_FIELD_EMAIL = "EMAIL";
    public final static String CONTENT_FIELD_WEB = "URL";
    public final static String CONTENT_FIELD_COMPANY = "ORG";
    public final static String CONTENT_FIELD_SUMMARY = "SUMMARY";
    public final static String CONTENT_FIELD_LOCATION = "LOCATION";
    public final static String CONTENT_FIELD_DESCRIPTION = "DESCRIPTION";
    public final static String CONTENT_FIELD_DTSTART = "DTSTART";
    public final static String CONTENT_FIELD_DTEND = "DTEND";
    /**
     * Shares the key "NOTE" with CONTENT_FIELD_NOTE, so both constants address the same entry in
     * fieldNames.
     */
    public final static String CONTENT_FIELD_MEMO = "NOTE";
    public final static String CONTENT_FIELD_LATITUDE = "ltd";
    public final static String CONTENT_FIELD_LONGITUDE = "lng";

    public enum QRCodeType {
        TEXT,
        PHONE,
        GEO,
        EVENT,
        CONTACT,
        YOUTUBE,
        URL,
        EMAIL;
    }

    public static final Map<String, String> fieldNames = new HashMap<String, String>();

    static {
        fieldNames.put(CONTENT_FIELD_NAME, "Name");
        fieldNames.put(CONTENT_FIELD_ADDRESS, "Address");
        fieldNames.put(CONTENT_FIELD_NOTE, "Note");
        fieldNames.put(CONTENT_FIELD_PHONE, "Phone Number");
        fieldNames.put(CONTENT_FIELD_EMAIL, "Email Address");
        fieldNames.put(CONTENT_FIELD_WEB, "Website");
        fieldNames.put(CONTENT_FIELD_COMPANY, "Company");
        fieldNames.put(CONTENT_FIELD_SUMMARY, "Summary");
        fieldNames.put(CONTENT_FIELD_LOCATION, "Location");
        fieldNames.put(CONTENT_FIELD_DESCRIPTION, "Description");
        fieldNames.put(CONTENT_FIELD_DTSTART, "Start");
        fieldNames.put(CONTENT_FIELD_DTEND, "End");
        // Runs after the NOTE entry and overwrites it under the same key, so "NOTE" maps to
        // "Memo", not "Note".
        fieldNames.put(CONTENT_FIELD_MEMO, "Memo");
        fieldNames.put(CONTENT_FIELD_LATITUDE, "Latitude");
        fieldNames.put(CONTENT_FIELD_LONGITUDE, "Longitude");
    }

    /**
     * Returns "" when the field is absent, so callers never get null for a missing key.
     */
    public static String getFieldByName(JsonObject fields, String name) {
        if (fields.get(name) == null) {
            return "";
        } else {
            return fields.get(name).getAsString();
        }
    }

    public static Map<String, String> parseContent(String content) {
        return new HashMap<String, String>();
    }

    public static String getQRCodeIdFromUrl(String value) {
        // Needs "request=" after position 0; a value that starts with it is treated as having no
        // id.
        if (value.indexOf("request=") > 0) {
            String[] requestPart = value.split("request=");
            if (requestPart.length > 1) {
                String encryptedValue = requestPart[1];
                // Cuts the token at the next "&" so later query parameters are not decrypted with
                // it.
                if (encryptedValue.indexOf("&") > 0) {
                    encryptedValue = encryptedValue.split("&")[0];
                }
                String decrypted = Encryptor.decryptToString(URLDecoder.decode(encryptedValue));
                // Returns an id only when "qrCodeId=" occurs exactly once in the decrypted text;
                // none or several give null.
                String[] p = decrypted.split("qrCodeId=");
                if (p.length == 2) {
                    return p[1].split("&")[0];
                }
            }
        }
        return null;
    }

    public static boolean isCoupon(String content) {
        boolean res = false;
        String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        // Content counts only when it starts with the processor URL and carries a "request="
        // parameter.
        if (content.indexOf(processorUrl) == 0 && content.contains("request=")) {
            String[] requestPart = content.split("request=");
            if (requestPart.length > 1) {
                String encryptedValue = requestPart[1];
                if (encryptedValue.indexOf("&") > 0) {
                    encryptedValue = encryptedValue.split("&")[0];
                }
                String decrypted = Encryptor.decryptToString(URLDecoder.decode(encryptedValue));
                if (decrypted != null && decrypted.length() != 0) {
                    if (decrypted.contains("scanCoupon")) {
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    public static boolean isUrl(String value) {
        return value.toLowerCase().startsWith("http://") ||
                value.toLowerCase().startsWith("https://");
    }

    public static boolean isPhoneNumber(String value) {
        return value.toLowerCase().startsWith("tel:");
    }

    public static boolean isEmail(String value) {
        return MailTo.isMailTo(value);
    }

    public static boolean isContact(String value) {
        return isVCard(value) || isMeCard(value);
    }

    private static boolean isVCard(String value) {
        return value.startsWith("BEGIN:VCARD");
    }

    private static boolean isMeCard(String value) {
        return value.startsWith("MECARD");
    }

    public static boolean isGeo(String value) {
        return value.startsWith("geo");
    }

    public static boolean isEvent(String value) {
        return value.startsWith("BEGIN:VEVENT");
    }

    public static boolean isYouTube(String value) {
        return value.startsWith("http://www.youtube");
    }

    /**
     * Checks run in a fixed order and the first match wins, so moving a check changes the result.
     */
    public static QRCodeType getType(String content) {
        if (isPhoneNumber(content)) {
            return QRCodeType.PHONE;
        }

        if (isYouTube(content)) {
            return QRCodeType.YOUTUBE;
        } else if (isUrl(content)) {
            return QRCodeType.URL;
        }

        if (isGeo(content)) {
            return QRCodeType.GEO;
        }

        if (isEvent(content)) {
            return QRCodeType.EVENT;
        }

        if (isContact(content)) {
            return QRCodeType.CONTACT;
        }

        if (isEmail(content)) {
            return QRCodeType.EMAIL;
        }

        // Anything that no check recognises is reported as plain text.
        return QRCodeType.TEXT;
    }

    public static String toString(String content) {
        return null;
    }


}
