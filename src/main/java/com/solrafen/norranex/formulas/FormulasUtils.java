/*
 * Turns a formula's text result into a Boolean. "true" or "false" in any letter case is parsed and
 * then flipped when the Formula is inverted; any other text, null included, gives false without
 * inversion.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.controls.Formula;

class FormulasUtils {
    
    static Boolean getBooleanFormulaResult(String calculatedExpressionResult, Formula formula) {
        boolean valid = "false".equalsIgnoreCase(calculatedExpressionResult) || "true".equalsIgnoreCase(calculatedExpressionResult);
        if(valid) {
            Boolean value = Boolean.valueOf(calculatedExpressionResult);
            if(formula.isInverted()) {
                value = !value;
            }
            return value;
        }
        return false;
    }
}
