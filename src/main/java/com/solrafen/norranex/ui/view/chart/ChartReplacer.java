/*
 * Holds one formula expression and evaluates it as text after the attached strategy has replaced
 * its chart tags, then shortens the result for use as a label. Set the strategy and fill in its
 * values before calling executeExpression. With no strategy or no expression, it returns an empty
 * string.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.formulas.FormulasEngine;

class ChartReplacer {

    private final String expression;
    private BaseReplacementStrategy tagsReplacer;

    public ChartReplacer(String expression) {
        this.expression = expression;
    }

    public void setReplacementStrategy(BaseReplacementStrategy tagsReplacer) {
        this.tagsReplacer = tagsReplacer;
    }

    public BaseReplacementStrategy getReplacementStrategy() {
        return tagsReplacer;
    }

    public String executeExpression() {
        if (tagsReplacer != null && expression != null) {
            String executeExpression = tagsReplacer
                    .replaceChartTags(expression);
            String value = calculate(executeExpression);
            return trimLabel(value);
        }
        return "";
    }

    private String calculate(String expression) {
        String result = FormulasEngine.executeExpression(expression, DataType.TEXT);
        // A null result becomes empty so that trimLabel can read its length.
        return result == null ? "" : result;
    }

    private String trimLabel(String value) {
        int max = 32;
        // Results longer than 32 characters keep their first 29 and gain "...", so a 40-character
        // value comes out at exactly 32.
        if (value.length() > max) {
            return value.substring(0, max - 3) + "...";
        }
        return value;
    }
}
