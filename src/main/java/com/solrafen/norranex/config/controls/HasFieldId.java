/*
 * Lets callers read the bound FieldId without knowing the concrete control class.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

/**
 * A control bound to a data source field.
 */
public interface HasFieldId {
    FieldId getFieldId();
}
