/*
 * Maps the script's type and subtype strings to one constant, and back through the public value
 * and subtype fields. An empty subtype marks the plain kind of a type.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of a PDF form field, as the page's script names it: a type ("text", "image"...) and,
 * for the kinds that share a type, a subtype ("date", "barcode"...).
 */
public enum FieldType {
    TEXT("text", ""),
    STATIC_TEXT("staticText", ""),
    TEXT_NUMBER("text", "number"),
    TEXT_ADDRESS("text", "address"),
    TEXT_LOCATION("text", "location"),
    TEXT_TIME("text", "time"),
    TEXT_DATE("text", "date"),
    TEXT_DATETIME("text", "datetime"),
    TEXT_IMAGE("text", "image"),
    AUDIO("text", "audio"),
    SIGNATURE("signature", ""),
    IMAGE("image", ""),
    MAP_IMAGE("image", "map"),
    BARCODE_IMAGE("image", "barcode"),
    QR_CODE_IMAGE("image", "qrcode"),
    CHECKBOX("checkbox", ""),
    RADIO("radio", ""),
    DROPDOWN("dropdown", "");

    public final String value;
    public final String subtype;

    FieldType(String value, String subtype) {
        this.value = value;
        this.subtype = subtype;
    }

    /**
     * An unknown subtype gives the plain kind of the type; an unknown type gives TEXT.
     */
    public static FieldType fromString(String value, String subtype) {
        // Example: ("image", "chart") matches no subtype of "image", so IMAGE, whose subtype is
        // empty, is returned. ("video", null) matches no type and gives TEXT. A null subtype
        // counts as empty, so ("text", null) gives TEXT.
        FieldType plain = TEXT;
        for (FieldType type : values()) {
            if (type.value.equals(value)) {
                if (type.subtype.equals(StringUtils.defaultString(subtype))) {
                    return type;
                }
                if (type.subtype.isEmpty()) {
                    plain = type;
                }
            }
        }
        return plain;
    }
}
