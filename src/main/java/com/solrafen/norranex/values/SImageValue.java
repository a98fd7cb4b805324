/*
 * An image is a plain file value: clone copies the base fields and path into a new instance under
 * the given control id, and createEmpty returns one flagged empty.
 */
package com.solrafen.norranex.values;

public class SImageValue extends SFileValue {
    private static final long serialVersionUID = 1181016142915916194L;

    public SImageValue() {
        super();
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    @Override
    public SImageValue clone(String defaultControlId) {
        SImageValue result = new SImageValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    public static SImageValue createEmpty() {
        SImageValue imageValue = new SImageValue();
        imageValue.setEmpty(true);
        return imageValue;
    }

}
