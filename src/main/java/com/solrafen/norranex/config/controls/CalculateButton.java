/*
 * Holds the ids of the calculated fields this button recalculates. The set has no setter and is
 * filled through the set that getCalculatedFieldsId returns. As a LinkedHashSet it keeps ids in
 * the order they were added and drops a repeated id.
 */
package com.solrafen.norranex.config.controls;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Button that recalculates the listed calculated fields of its form. A set in config order, so a
 * field listed twice is calculated once.
 */
public class CalculateButton extends NorranexButton {
    private Set<String> calculatedFieldsId = new LinkedHashSet<>();

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private CalculateButton() {
    }

    public CalculateButton(NorranexButton button) {
        super(button);
    }

    public Set<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
