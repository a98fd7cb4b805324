/*
 * Mutable holder of one chart series: an ordered list of X/Y value pairs plus the colour, label,
 * line type and marker type used to draw them. Whoever builds the chart fills these through the
 * setters, and IChartSubView.setChartDataSets takes a list of such sets to draw.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one axis item of a chart, in the order of the rows, with how they are drawn.
 */
class ChartDataSet {

    /**
     * Starts as an empty list, so getValue returns a list until setValue is given null; setValue
     * stores the given list itself rather than a copy.
     */
    private List<ChartDataValue> value = new ArrayList<>();
    /**
     * Colour as an int; it stays 0 until setColor is called.
     */
    private int color;
    /**
     * The label defaults to an empty text, and the line and marker types default to NONE, so a set
     * built without setters has no label, no line type and no marker type.
     */
    private String label = "";
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;

    public List<ChartDataValue> getValue() {
        return value;
    }

    public void setValue(List<ChartDataValue> value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public void setLineType(ChartUtils.ChartLineType lineType) {
        this.lineType = lineType;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public void setMarkerType(ChartUtils.ChartMarkerType markerType) {
        this.markerType = markerType;
    }

    /**
     * One row: its X and Y values.
     */
    static class ChartDataValue {
        /**
         * X and Y are fixed when the pair is built and are never replaced.
         */
        private final SValue valueX;
        private final SValue valueY;

        public ChartDataValue(SValue valueX, SValue valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public SValue getValueX() {
            return valueX;
        }

        public SValue getValueY() {
            return valueY;
        }
    }
}
