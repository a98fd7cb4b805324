/*
 * Gets a whole session's results in one list rather than one call per calculation.
 */
package com.solrafen.norranex.formulas;

import java.util.List;

/**
 * Receives every result of a recalculation session once its last level has finished.
 */
public interface ResultsListener {
    void onResults(List<CalculationResult> results);
}
