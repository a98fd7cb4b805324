/*
 * Lets one object stand for all of an input's checks. validate runs the rules in the order they
 * were added and returns the first result with a non-zero status; with no rules added, every value
 * passes.
 */
package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Several rules in order; the first one that fails gives the result.
 */
public class CompoundValidation implements Validation {

    private final List<Validation> validations = new ArrayList<>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Any non-zero status counts as failure, and the rules after it are not run.
            if (result.getStatus() != 0) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
