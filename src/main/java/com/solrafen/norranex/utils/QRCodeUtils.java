/*
 * Recognises what kind of payload a scanned QR code string carries and turns it into labelled
 * fields for display. getType tests prefixes in a fixed order, and parseContent switches on that
 * type to fill a map keyed by the CONTENT_FIELD_* constants, using parseLines for vCard and vEvent
 * text and parseMeCard for MECARD text. toString renders that map as HTML with the labels in
 * fieldNames. Two helpers read the "request=" parameter of a link, URL-decode it and pass it to
 * Encryptor.decryptToString, either to pull out a QR code id or to spot a coupon link.
 */
package com.solrafen.norranex.utils;

import android.net.MailTo;
import android.text.TextUtils;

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
     * Same key as CONTENT_FIELD_NOTE, so both constants name one entry in fieldNames and in parsed
     * maps.
     */
    public final static String CONTENT_FIELD_MEMO = "NOTE";
    /**
     * Lower-case, unlike the other keys; parseMeCard upper-cases keys before checking fieldNames,
     * so only the geo parse ever fills this key or the longitude one.
     */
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

    /**
     * Display labels for the field keys, read by toString and used by parseMeCard as the set of
     * keys it accepts.
     */
    public static final Map<String, String> fieldNames = new HashMap<String, String>();

    /**
     * The order toString shows the fields in.
     */
    private static final String[] FIELD_ORDER = {CONTENT_FIELD_NAME, CONTENT_FIELD_COMPANY, CONTENT_FIELD_PHONE,
            CONTENT_FIELD_EMAIL, CONTENT_FIELD_WEB, CONTENT_FIELD_ADDRESS, CONTENT_FIELD_SUMMARY, CONTENT_FIELD_LOCATION,
            CONTENT_FIELD_DTSTART, CONTENT_FIELD_DTEND, CONTENT_FIELD_DESCRIPTION, CONTENT_FIELD_NOTE,
            CONTENT_FIELD_LATITUDE, CONTENT_FIELD_LONGITUDE};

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
        // Replaces the "Note" label put above because both constants are "NOTE", so notes are
        // shown as "Memo".
        fieldNames.put(CONTENT_FIELD_MEMO, "Memo");
        fieldNames.put(CONTENT_FIELD_LATITUDE, "Latitude");
        fieldNames.put(CONTENT_FIELD_LONGITUDE, "Longitude");
    }

    /**
     * Returns the named member's string value, or an empty string when the object has no such
     * member.
     */
    public static String getFieldByName(JsonObject fields, String name) {
        if (fields.get(name) == null) {
            return "";
        } else {
            return fields.get(name).getAsString();
        }
    }

    /**
     * The fields of the code's content under the CONTENT_FIELD_* keys, by the content's type:
     * contacts (vCard or MECARD), calendar events (with "allDays" set to "true" when the start
     * carries a date only), geo: positions, tel: numbers, mailto: addresses and links. Plain text
     * gives an empty map.
     */
    public static Map<String, String> parseContent(String content) {
        Map<String, String> data = new HashMap<String, String>();

        switch (getType(content)) {
            case PHONE:
                // isPhoneNumber matches the prefix in any case, so the first four characters are
                // cut whatever their case; "TEL:123" gives "123".
                data.put(CONTENT_FIELD_PHONE, content.substring("tel:".length()));
                break;
            case URL:
            case YOUTUBE:
                data.put(CONTENT_FIELD_WEB, content);
                break;
            case EMAIL:
                // MailTo splits the mailto: link into address, subject and body; missing or blank
                // parts are left out of the map.
                MailTo mailTo = MailTo.parse(content);
                putIfNotBlank(data, CONTENT_FIELD_EMAIL, mailTo.getTo());
                putIfNotBlank(data, CONTENT_FIELD_SUMMARY, mailTo.getSubject());
                putIfNotBlank(data, CONTENT_FIELD_DESCRIPTION, mailTo.getBody());
                break;
            case GEO:
                // geo:latitude,longitude[,altitude][?query]
                String[] position = content.substring(content.indexOf(':') + 1).split("\\?")[0].split(",");
                // Example: "geo:1.5,2.5,10?q=x" drops everything after "?", splits "1.5,2.5,10" on
                // commas and keeps "1.5" and "2.5"; altitude is ignored, and fewer than two parts
                // leaves the map empty.
                if (position.length >= 2) {
                    data.put(CONTENT_FIELD_LATITUDE, position[0].trim());
                    data.put(CONTENT_FIELD_LONGITUDE, position[1].trim());
                }
                break;
            case EVENT:
                parseLines(content, data, CONTENT_FIELD_SUMMARY, CONTENT_FIELD_LOCATION, CONTENT_FIELD_DESCRIPTION,
                        CONTENT_FIELD_DTSTART, CONTENT_FIELD_DTEND);
                String start = data.get(CONTENT_FIELD_DTSTART);
                // A start with no "T" before a time part holds a date only and marks an all-day
                // event; with no DTSTART at all the flag is "false". The "allDays" key is not in
                // FIELD_ORDER, so toString never shows it.
                data.put("allDays", String.valueOf(start != null && !start.contains("T")));
                break;
            case CONTACT:
                // isContact let both vCard and MECARD through; the MECARD prefix picks the
                // semicolon-separated parser.
                if (isMeCard(content)) {
                    parseMeCard(content, data);
                } else {
                    parseLines(content, data, CONTENT_FIELD_NAME, CONTENT_FIELD_ADDRESS, CONTENT_FIELD_NOTE,
                            CONTENT_FIELD_PHONE, CONTENT_FIELD_EMAIL, CONTENT_FIELD_WEB, CONTENT_FIELD_COMPANY);
                    if (data.containsKey(CONTENT_FIELD_NAME)) {
                        // vCard names list family name first; the split drops trailing empty parts
                        // and name() swaps the first two, so "Family;Given;;;" becomes "Given
                        // Family".
                        data.put(CONTENT_FIELD_NAME, name(data.get(CONTENT_FIELD_NAME).split(";")));
                    }
                    if (data.containsKey(CONTENT_FIELD_ADDRESS)) {
                        // Address parts are joined with commas and blank parts skipped, so
                        // ";;Street;Town;;Zip" becomes "Street, Town, Zip".
                        data.put(CONTENT_FIELD_ADDRESS, join(data.get(CONTENT_FIELD_ADDRESS).split(";"), ", "));
                    }
                }
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * vCard and vEvent lines, "KEY;PARAMS:VALUE"; the first line of each wanted key is kept.
     */
    private static void parseLines(String content, Map<String, String> data, String... keys) {
        // folded lines go on after a line break and one space or tab
        for (String line : content.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            // A line with no colon, or one that starts with a colon, has no key and is skipped.
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            // Only the name before any parameters counts and case is ignored, so
            // "tel;type=cell:123" is stored under TEL.
            String key = line.substring(0, colon).split(";")[0].trim().toUpperCase();
            for (String wanted : keys) {
                // Once a non-blank value is stored, later lines with the same key are ignored; a
                // blank first value does not block a later one.
                if (wanted.equals(key) && !data.containsKey(key)) {
                    // Escaped commas and literal \n sequences become commas and line breaks before
                    // trimming.
                    putIfNotBlank(data, key, line.substring(colon + 1).replace("\\,", ",").replace("\\n", "\n").trim());
                }
            }
        }
    }

    /**
     * MECARD:N:Last,First;TEL:...;EMAIL:...;; where a backslash escapes the character after it.
     */
    private static void parseMeCard(String content, Map<String, String> data) {
        // Splits on semicolons not preceded by a backslash, so an escaped "\;" stays inside its
        // value; the trailing ";;" gives empty pieces that the colon check skips.
        for (String field : content.substring("MECARD:".length()).split("(?<!\\\\);")) {
            int colon = field.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = field.substring(0, colon).trim().toUpperCase();
            String value = field.substring(colon + 1);
            if (CONTENT_FIELD_NAME.equals(key)) {
                // The name is split on unescaped commas before unescaping, so "N:Family,Given"
                // shows as "Given Family" while an escaped comma stays inside its name part.
                value = name(value.split("(?<!\\\\),"));
            }
            // Drops each backslash and keeps the character after it, so "\;" becomes ";" and a
            // doubled backslash becomes one.
            value = value.replaceAll("\\\\(.)", "$1").trim();
            // Only keys that have a display label are kept, and the first occurrence of a key
            // wins.
            if (fieldNames.containsKey(key) && !data.containsKey(key)) {
                putIfNotBlank(data, key, value);
            }
        }
    }

    /**
     * Name parts come family name first; shown given name first.
     */
    private static String name(String[] parts) {
        // Swaps the first two parts in place, which changes the caller's array; a single part is
        // joined as is.
        if (parts.length > 1) {
            String family = parts[0];
            parts[0] = parts[1];
            parts[1] = family;
        }
        return join(parts, " ");
    }

    private static String join(String[] parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Each part is trimmed and blank parts are skipped, so the separator never appears
            // doubled or at either end.
            if (part.trim().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    /**
     * Null, empty or whitespace-only values are not stored; a stored value is kept untrimmed.
     */
    private static void putIfNotBlank(Map<String, String> data, String key, String value) {
        if (value != null && value.trim().length() > 0) {
            data.put(key, value);
        }
    }

    /**
     * Takes the text after the first "request=" up to any "&", URL-decodes and decrypts it, and
     * returns the decrypted text's qrCodeId value up to its next "&". Returns null when there is
     * no request parameter, or when "qrCodeId=" is missing or appears more than once.
     */
    public static String getQRCodeIdFromUrl(String value) {
        // The index must be above zero, so a string that starts with "request=" is not read.
        if (value.indexOf("request=") > 0) {
            String[] requestPart = value.split("request=");
            if (requestPart.length > 1) {
                String encryptedValue = requestPart[1];
                if (encryptedValue.indexOf("&") > 0) {
                    encryptedValue = encryptedValue.split("&")[0];
                }
                String decrypted = Encryptor.decryptToString(URLDecoder.decode(encryptedValue));
                String[] parts = decrypted.split("qrCodeId=");
                if (parts.length == 2) {
                    return parts[1].split("&")[0];
                }
            }
        }
        return null;
    }

    /**
     * True only for content that starts with the application's processor URL and whose decrypted
     * request parameter contains "scanCoupon".
     */
    public static boolean isCoupon(String content) {
        boolean res = false;
        String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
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

    /**
     * The scheme is matched in any case.
     */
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
     * Order matters: a YouTube link also passes isUrl, so it is tested first, and anything no
     * prefix matches is TEXT. Example: "mailto:a@b" fails every earlier test and returns EMAIL.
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

        return QRCodeType.TEXT;
    }

    /**
     * The content as HTML text: one "Label: value" line per parsed field, joined with br tags, or
     * the content itself when it has no fields.
     */
    public static String toString(String content) {
        if (content == null) {
            return "";
        }

        Map<String, String> data = parseContent(content);

        StringBuilder builder = new StringBuilder();
        for (String key : FIELD_ORDER) {
            String value = data.get(key);
            if (value != null) {
                if (builder.length() > 0) {
                    builder.append("<br/>");
                }
                // The value is HTML-escaped before its line breaks become br tags, so the tags
                // themselves are not escaped.
                builder.append(fieldNames.get(key)).append(": ").append(TextUtils.htmlEncode(value).replace("\n", "<br/>"));
            }
        }

        if (builder.length() == 0) {
            // Plain text, or a type whose parse gave no fields, falls back to the escaped raw
            // content.
            return TextUtils.htmlEncode(content).replace("\n", "<br/>");
        }
        return builder.toString();
    }


}
