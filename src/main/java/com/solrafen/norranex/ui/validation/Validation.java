/*
 * Has a single method, so rules can be written as lambdas; a status of 0 means the value passes.
 */
package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

/**
 * One rule an input's value must keep.
 */
public interface Validation {
    ValidationResult validate(SValue value);
}
