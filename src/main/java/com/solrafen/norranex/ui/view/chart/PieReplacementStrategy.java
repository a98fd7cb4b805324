/*
 * Adds a <chart.percent> tag to the base tag replacement, filled from a float set through the
 * chained setPercent.
 */
package com.solrafen.norranex.ui.view.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PieReplacementStrategy extends BaseReplacementStrategy {
    private float percent = 0;

    @Override
    public String replaceChartTags(String expression) {
        expression = super.replaceChartTags(expression);
        return replacePercent(expression);
    }

    private String replacePercent(String expression) {
        return replaceAll(expression, "(?i)<chart.percent>", formatPercent(percent), false);
    }

    private String formatPercent(float percent) {
        // Rounds half-up to two places, and doubleValue drops trailing zeros, so 33.333 gives
        // 33.33 and 50 gives 50.0.
        BigDecimal bigDecimal = new BigDecimal(percent)
                .setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(bigDecimal.doubleValue());
    }

    public PieReplacementStrategy setPercent(float percent) {
        this.percent = percent;
        return this;
    }

}
