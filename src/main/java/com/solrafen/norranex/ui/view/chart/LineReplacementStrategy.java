/*
 * Adds one more tag to the base replacement; its value comes from a chainable setter.
 */
package com.solrafen.norranex.ui.view.chart;

/**
 * Adds a <chart.legend> tag, filled with the title of the data set the value belongs to.
 */
class LineReplacementStrategy extends BaseReplacementStrategy {
    private String legend = "";

    @Override
    public String replaceChartTags(String expression) {
        // Base tags are replaced first, then <chart.legend>, matched in any case; the legend stays
        // empty until setLegend is called.
        expression = super.replaceChartTags(expression);
        return replaceAll(expression, "(?i)<chart.legend>", legend, false);
    }

    public LineReplacementStrategy setLegend(String legend) {
        this.legend = legend;
        return this;
    }
}
