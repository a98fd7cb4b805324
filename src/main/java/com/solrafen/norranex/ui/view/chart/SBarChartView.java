/*
 * Draws chart data as a column chart, with one column per X point and one subcolumn per data set,
 * plus axes, an optional fixed Y range and a legend. The host calls createChart, setChartAxis,
 * setOnChartListener and setChartReplacer before setChartDataSets, because building the data reads
 * the control, the axis types, the replacer and the listener those calls store. For each
 * subcolumn, the shared replacer's strategy is refilled with that point's legend, X and Y, and the
 * expression is evaluated to give its label. Touches are forwarded to the listener, and when
 * zoomed in they also go to ViewUtils.processInnerScroll.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

import timber.log.Timber;

class SBarChartView extends ColumnChartView implements IChartSubView {

    /**
     * Set in createChart and read by setAxis for the grid and axis colors.
     */
    private ChartControl chartControl;
    private boolean isDrawValuesLabels = false;
    /**
     * The opposite of isDrawValuesLabels: labels are either drawn on every column or shown only
     * for the selected one.
     */
    private boolean isVisibleLabelForSelected = true;
    private DataType xAxisType;
    private DataType yAxisType;
    private ChartReplacer chartReplacer;
    private OnChartListener onChartListener;
    private boolean isShiftingAxis = false;
    /**
     * Y range limits kept as text and parsed as integers only when isShiftingAxis is true.
     */
    private String startValueAxis;
    private String endValueAxis;
    /**
     * Stays empty when the axis title is hidden, so the axis shows no name.
     */
    private String titleAxisX = "";
    private String titleAxisY = "";

    public SBarChartView(Context context) {
        super(context);
    }

    @Override
    public void createChart(ChartControl chartControl) {
        this.chartControl = chartControl;
        int gridBgColor = this.chartControl.getGridBgColor();
        setBackgroundColor(gridBgColor);
        isDrawValuesLabels = chartControl.isDrawValues();
        isVisibleLabelForSelected = !isDrawValuesLabels;
        // Selection is enabled only when labels are not already drawn on every column.
        setValueSelectionEnabled(isVisibleLabelForSelected);
        setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                // The listener receives null rather than the touched value, and it must already be
                // set when a touch arrives.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis yAxis) {
        this.xAxisType = xAxis.getTypeAxis();
        this.yAxisType = yAxis.getTypeAxis();
        this.isShiftingAxis = yAxis.isShiftingAxis();
        this.startValueAxis = yAxis.getStartValueAxis();
        this.endValueAxis = yAxis.getEndValueAxis();

        if(xAxis.isTitleVisible()) {
            this.titleAxisX = xAxis.getTitleAxis();
        }

        if(yAxis.isTitleVisible()) {
            this.titleAxisY = yAxis.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // Labels are built first because their count, taken from the first data set, fixes how
        // many columns are built.
        List<AxisValue> labels = setLabelsAxis(dataSets);
        ColumnChartData dataValue = setColumnDataValue(dataSets, labels.size());
        setAxis(dataValue, labels);
        setColumnChartData(dataValue);
        // Runs after the data is set, so the viewport it copies already reflects that data.
        setShifting();
        onChartListener.onStartLegendDraw(getLegendValues(dataSets));
    }

    private void setShifting() {
        if(!isShiftingAxis){
            return;
        }
        try {
            // Both limits must parse as integers: "0" and "100" give a Y range of 0 to 100, while
            // "10.5" or null throws, the error is logged and the viewport stays as it was.
            resetViewport(Integer.parseInt(startValueAxis), Integer.parseInt(endValueAxis));
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void setOnChartListener(OnChartListener chartListener) {
        this.onChartListener = chartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        // A fresh line strategy replaces any earlier one, and getSubcolumnValue relies on it being
        // this type when it casts.
        LineReplacementStrategy strategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(strategy);
    }

    private ColumnChartData setColumnDataValue(List<ChartDataSet> dataSets, int size) {
        List<Column> columnList = new ArrayList<>(size);
        List<SubcolumnValue> subcolumnList;
        Column column;
        ChartDataSet.ChartDataValue dataValue;

        // Every data set needs at least size values, because index j is read from each one.
        for (int j = 0; j < size; j++) {
            subcolumnList = new ArrayList<>();
            for (ChartDataSet dataSet : dataSets) {
                dataValue = dataSet.getValue().get(j);
                subcolumnList.add(getSubcolumnValue(dataValue, dataSet.getColor(), dataSet.getLabel()));
            }
            column = new Column(subcolumnList)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected);
            columnList.add(column);
        }
        return new ColumnChartData(columnList);
    }

    private SubcolumnValue getSubcolumnValue(ChartDataSet.ChartDataValue dataValue, int color, String label) {
        SubcolumnValue subValue;
        float valueY = 0;
        String title = "";
        // One strategy is shared by all subcolumns, so each call overwrites the previous point's
        // legend and values.
        LineReplacementStrategy strategy = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        strategy.setLegend(label);
        // Only a non-empty numeric Y on a NUMBER axis gives a height and a label; any other value
        // yields a zero-height subcolumn with an empty label.
        if (dataValue.getValueY() instanceof SNumericValue
                && DataType.NUMBER.equals(yAxisType) && !dataValue.getValueY().isEmpty()) {
            valueY = ((SNumericValue) dataValue.getValueY()).doubleValue().floatValue();
            strategy.setValueX(xAxisType, dataValue.getValueX());
            strategy.setValueY(yAxisType, dataValue.getValueY());
            title = chartReplacer.executeExpression();
        }
        subValue = new SubcolumnValue(valueY, color);
        subValue.setLabel(title);
        return subValue;
    }

    private List<AxisValue> setLabelsAxis(List<ChartDataSet> dataSets) {
        List<AxisValue> result = new ArrayList<>();

        List<ChartDataSet.ChartDataValue> dataValues = dataSets.get(0).getValue();
        for (ChartDataSet.ChartDataValue dataValue : dataValues) {
            String label = getValueForSValue(dataValue.getValueX(), xAxisType);
            // The X position is the value's index in the first data set, so the third value sits
            // at x = 2.
            result.add(new AxisValue(dataValues.indexOf(dataValue)).setLabel(label));
        }
        return result;
    }

    private String getValueForSValue(SValue value, DataType dataType) {
        String labelX = "";
        switch (dataType) {
            case DATE:
            case TIME:
            case DATETIME:
                // Date and time labels are filled only for a calendar value whose calendar is set;
                // otherwise the label stays empty.
                if (value instanceof SCalendarValue) {
                    SCalendarValue calendarValue = (SCalendarValue) value;
                    if (calendarValue.getCalendar() != null) {
                        labelX = DateTimeUtils.convertDateToLocalString(calendarValue.getCalendar().getTime(), dataType);
                    }
                }
                break;
            case NUMBER:
                if (value instanceof SNumericValue) {
                    labelX = value.toString();
                }
                break;
            default:
                // Every other axis type uses the value's text form directly.
                labelX = value.getTextValue();
        }
        return labelX;
    }

    private void resetViewport(int minValue, int maxValue) {
        // Limit the viewport height to the configured range
        final Viewport viewport = new Viewport(getMaximumViewport());
        viewport.bottom = minValue;
        viewport.top = maxValue;
        setMaximumViewport(viewport);
        setCurrentViewport(viewport);
    }

    private void setAxis(ColumnChartData data, List<AxisValue> mAxisXValues) {
        Typeface tf = StylingUtils.getTypeFaceOneOf(
                NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
        // With no X values, both axes are removed instead of being drawn empty.
        if (!mAxisXValues.isEmpty()) {
            Axis axisY;
            Axis axisX = new Axis();
            axisX.setValues(mAxisXValues)
                    .setMaxLabelChars(0)
                    .setName(titleAxisX)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(tf)
                    .setHasLines(true);
            data.setAxisXBottom(axisX);
            axisY = new Axis().setName(titleAxisY)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(tf)
                    .setHasLines(true);
            data.setValueLabelTypeface(tf);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisYLeft(null);
            data.setAxisXBottom(null);
        }
    }

    /**
     * One legend item per data set, pairing its color with its label in data set order.
     */
    private List<SChartLegendView.LegendItem> getLegendValues(List<ChartDataSet> dataSets){
        List<SChartLegendView.LegendItem> result = new ArrayList<>();
        for(ChartDataSet set : dataSets){
            result.add(new SChartLegendView.LegendItem(set.getColor(), set.getLabel()));
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A zoom level above 1 means the chart is zoomed in, and only then is the event passed on
        // for inner scrolling before normal handling.
        if (getZoomLevel() > 1) {
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public View getChartView() {
        return this;
    }

}
