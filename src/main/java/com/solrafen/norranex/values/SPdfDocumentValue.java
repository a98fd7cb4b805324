/*
 * A concrete PDF document value with no state of its own. createEmpty returns an instance flagged
 * empty. clone reuses the base class's deep copy of the form fields, then sets the new control id.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;

public class SPdfDocumentValue extends SPdfDocumentValueBase implements Serializable {
    private static final long serialVersionUID = -3326431110653156062L;

    public SPdfDocumentValue() {
        super();
    }

    public SPdfDocumentValue(String controlId) {
        super(controlId);
    }
    
    public static SPdfDocumentValue createEmpty() {
        SPdfDocumentValue value = new SPdfDocumentValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SPdfDocumentValue clone(String newControlId) {
        SPdfDocumentValue clone = new SPdfDocumentValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
