/*
 * Maps each chart value kind to a lowercase string label, and parses such labels back, falling
 * back to NUMBER when nothing matches.
 */
package lecho.lib.hellocharts.formatter;


public enum DateValueType {
    TEXT("text"),
    NUMBER("number"),
    DATETIME("datetime"),
    DATE("date"),
    TIME("time");

    private String type;

    DateValueType(String type) {
        this.type = type;

    }

    public String toString() {
        return this.type;
    }

    /**
     * Calls equals on each constant's own string, so a null label, an unknown one or a different
     * case such as "Text" all leave the default NUMBER.
     */
    public static DateValueType fromString(String type) {
        DateValueType result = NUMBER;
        if (DateValueType.TEXT.type.equals(type)) {
            result = DateValueType.TEXT;
        } else if (DateValueType.NUMBER.type.equals(type)) {
            result = DateValueType.NUMBER;
        } else if (DateValueType.DATE.type.equals(type)) {
            result = DateValueType.DATE;
        } else if (DateValueType.TIME.type.equals(type)) {
            result = DateValueType.TIME;
        } else if (DateValueType.DATETIME.type.equals(type)) {
            result = DateValueType.DATETIME;
        }

        return result;
    }
}
