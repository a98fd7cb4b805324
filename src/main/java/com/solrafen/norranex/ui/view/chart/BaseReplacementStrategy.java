/*
 * Replaces the chart placeholder tags in a formula expression with text forms of the current
 * point's X and Y values. Callers set those values through the chained setters, which convert them
 * with the formulas engine, and then call replaceChartTags. Subclasses reuse replaceAll for their
 * own tags.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.values.SValue;

import java.util.regex.Matcher;

abstract class BaseReplacementStrategy {
    /**
     * Stays empty until a setter runs, so an unset tag is removed from the expression.
     */
    private String valueX = "";
    private String valueY = "";

    public String replaceChartTags(String expression) {
        // The tag is matched without regard to case, so <CHART.x> is replaced too.
        expression = replaceAll(expression, "(?i)<chart.X>", valueX, false);
        expression = replaceAll(expression, "(?i)<chart.Y>", valueY, false);
        return expression;
    }

    protected String replaceAll(String expression, String replacedString, String replacement, boolean hasQuotes) {
        // The replacement is literal text, so '$' and '\' must not be read as group references
        if (hasQuotes) {
            // Quoting turns the value into a string literal, so abc replaces the tag as "abc".
            return expression.replaceAll(replacedString, Matcher.quoteReplacement("\"" + replacement + "\""));
        }
        return expression.replaceAll(replacedString,
                replacement == null ? null : Matcher.quoteReplacement(replacement));
    }

    public BaseReplacementStrategy setValueX(DataType dataType, SValue value) {
        this.valueX = FormulasEngine.valueToString(dataType, value);
        return this;
    }

    public BaseReplacementStrategy setValueY(DataType dataType, SValue value) {
        this.valueY = FormulasEngine.valueToString(dataType, value);
        return this;
    }
}
