/*
 * Draws one or more data sets as a line chart, or as points only, using the hellocharts
 * LineChartView, and reports legend entries and taps to a listener. createChart, setChartAxis,
 * setChartReplacer and setOnChartListener must all run before setChartDataSets, because it reads
 * the control, axis types, replacer and listener that they store. setChartDataSets builds the x
 * labels, one Line per data set with a label per point, then the axes and the legend list, and
 * finally applies the optional fixed y range. Each point's label is produced by the shared
 * ChartReplacer after its line strategy receives the data set's label and that point's x and y
 * values. For date and time x axes, x becomes whole minutes since the first data set's earliest
 * point, and the axis formatter is given that same base.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SNumericValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import timber.log.Timber;

class SLineChartView extends LineChartView implements IChartSubView {

    /**
     * Stored by createChart; setAxis reads its grid and axis colours, so it must be set before any
     * data arrives.
     */
    private ChartControl chartControl;
    /**
     * One entry per data set, in data set order; getLineDataValue rebuilds it on every call and
     * setChartDataSets hands it to the listener.
     */
    private List<SChartLegendView.LegendItem> legendValues;
    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;

    /**
     * These titles stay empty unless the axis reports its title as visible, and a later
     * setChartAxis with a hidden title leaves the previous text in place.
     */
    private String titleAxisX = "";
    private String titleAxisY = "";

    // axis type
    private DataType xAxisType;
    private DataType yAxisType;

    /**
     * Kept as raw strings and parsed to floats only when the y axis is shifting.
     */
    private String startValueAxis;
    private String endValueAxis;

    private boolean isVisibleLines = true;
    /**
     * When true, setChartDataSets replaces the viewport's bottom and top with the parsed start and
     * end values.
     */
    private boolean isShiftingAxis = false;
    private boolean isDrawValuesLabels = false;
    private boolean isVisibleLabelForSelected = true;

    /**
     * Epoch milliseconds subtracted from every date point; only the first data set sets it, and
     * later data sets and the x axis formatter reuse it.
     */
    private long baseValue = 0;

    public SLineChartView(Context context) {
        super(context);
        legendValues = new ArrayList<>();
    }

    @Override
    public void createChart(ChartControl chartControl) {
        this.chartControl = chartControl;
        setBackgroundColor(chartControl.getGridBgColor());

        //type chart, show lines
        isVisibleLines = ChartUtils.ChartType.LINE.equals(chartControl.getChartType());

        //show value label
        isDrawValuesLabels = chartControl.isDrawValues();

        //value selection turn on, if chart does not have label values
        isVisibleLabelForSelected = !isDrawValuesLabels;
        // Permanent value labels and tap selection exclude each other, so drawing values turns
        // selection off and the selected-only labels with it.
        setValueSelectionEnabled(!isDrawValuesLabels);

        setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
                // The touched line, point and value are not forwarded; the listener receives null
                // for every selection.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {

            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis chartAxisX, ChartAxis chartAxisY) {
        xAxisType = chartAxisX.getTypeAxis();
        yAxisType = chartAxisY.getTypeAxis();

        //show shifting axis
        isShiftingAxis = chartAxisY.isShiftingAxis();

        startValueAxis = chartAxisY.getStartValueAxis();
        endValueAxis = chartAxisY.getEndValueAxis();

        if (chartAxisX.isTitleVisible()) {
            titleAxisX = chartAxisX.getTitleAxis();
        }

        if (chartAxisY.isTitleVisible()) {
            titleAxisY = chartAxisY.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartDataSets) {
        List<AxisValue> axisValuesX = getLabelsAxis(chartDataSets);
        LineChartData lineChartData = getLineDataValue(chartDataSets);

        // Must follow getLineDataValue, because for date axes the formatter built here captures
        // the baseValue that the first data set sets there.
        setAxis(lineChartData, axisValuesX);
        setLineChartData(lineChartData);

        // Runs after the data is applied, so the maximum viewport it copies has already been
        // computed from the new points.
        setShifting();
        onChartListener.onStartLegendDraw(legendValues);
    }

    private void setShifting() {
        if (!isShiftingAxis) return;

        try {
            // A start or end that is not a number is logged, and the viewport stays as computed
            // from the data.
            resetViewport(Float.parseFloat(startValueAxis), Float.parseFloat(endValueAxis));
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;

        // Every call installs a new line strategy; getPointValues casts the replacer's strategy
        // back to this type.
        LineReplacementStrategy lineReplacementStrategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(lineReplacementStrategy);
    }

    private List<AxisValue> getLabelsAxis(List<ChartDataSet> dataSets) {
        List<AxisValue> axisValues = new ArrayList<>();

        // Only TEXT x axes get explicit labels, taken from the first data set; for example, x
        // texts "Jan" and "Feb" become axis values 0 "Jan" and 1 "Feb", matching the index-based x
        // of TEXT points.
        if (DataType.TEXT.equals(xAxisType)) {
            //axis view is presented as TEXT type axis;
            List<ChartDataSet.ChartDataValue> chartDataValues = dataSets.get(0).getValue();
            float i = 0;
            for (ChartDataSet.ChartDataValue chartDataValue : chartDataValues) {
                AxisValue value = new AxisValue(i).setLabel(chartDataValue.getValueX().getTextValue());
                axisValues.add(value);
                i++;
            }
        }
        return axisValues;
    }

    private LineChartData getLineDataValue(List<ChartDataSet> dataSets) {
        legendValues.clear();
        List<Line> lineValues = new ArrayList<>();

        for (ChartDataSet chartDataSet : dataSets) {
            List<ChartDataSet.ChartDataValue> chartDataValues = chartDataSet.getValue();
            // The data set's index in the list is passed on; index 0 is the set that fixes
            // baseValue on date axes.
            List<PointValue> pointValues = getPointValues(chartDataValues, chartDataSet.getLabel(), dataSets.indexOf(chartDataSet));

            Line line = new Line(pointValues)
                    .setColor(chartDataSet.getColor())
                    .setCubic(false)
                    .setFilled(false)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected)
                    .setHasLines(isVisibleLines)
                    .setHasPoints(true);

            // Applied after the builder chain because a marker type without a shape turns the
            // points back off.
            setLineShape(line, chartDataSet.getMarkerType());
            setLinePathEffect(line, chartDataSet.getLineType());

            lineValues.add(line);
            legendValues.add(new SChartLegendView.LegendItem(chartDataSet.getColor(), chartDataSet.getLabel()));
        }

        return new LineChartData(lineValues);
    }

    private List<PointValue> getPointValues(List<ChartDataSet.ChartDataValue> dataValues, String label, int position) {
        List<PointValue> pointValues = new ArrayList<>();

        // One strategy is shared by all points: the legend is set once per data set, and x and y
        // are set for each point just before executeExpression reads them.
        LineReplacementStrategy lineReplacementStrategy = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        lineReplacementStrategy.setLegend(label);

        if (DataType.TEXT.equals(xAxisType)) {
            //axis view is presented as TEXT type axis;
            for (ChartDataSet.ChartDataValue dataValue : dataValues) {
                // Points whose y is not numeric or is empty are skipped and produce no PointValue.
                if (!(dataValue.getValueY() instanceof SNumericValue)) { continue; }
                if (dataValue.getValueY().isEmpty()) { continue; }

                SNumericValue SNumericValueY = (SNumericValue) dataValue.getValueY();

                lineReplacementStrategy.setValueX(xAxisType, dataValue.getValueX());
                lineReplacementStrategy.setValueY(yAxisType, dataValue.getValueY());
                // x is the point's index in the full list, skipped entries included, so it lines
                // up with the TEXT axis labels; for example, values at 0 and 2 with index 1 empty
                // plot at x 0 and 2, leaving a gap.
                PointValue pointValue = new PointValue(dataValues.indexOf(dataValue), SNumericValueY.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                pointValues.add(pointValue);
            }
        } else if (DataType.NUMBER.equals(xAxisType)) {
            //axis view is presented as NUMBER type axis;
            for (ChartDataSet.ChartDataValue dataValue : dataValues) {
                // A numeric axis also needs a numeric x, and both coordinates are converted from
                // double to float.
                if (!(dataValue.getValueY() instanceof SNumericValue) || !(dataValue.getValueX() instanceof SNumericValue)) { continue; }
                if (dataValue.getValueY().isEmpty()) { continue; }

                SNumericValue SNumericValueX = (SNumericValue) dataValue.getValueX();
                SNumericValue SNumericValueY = (SNumericValue) dataValue.getValueY();

                lineReplacementStrategy.setValueX(xAxisType, dataValue.getValueX());
                lineReplacementStrategy.setValueY(yAxisType, dataValue.getValueY());

                PointValue pointValue = new PointValue(SNumericValueX.doubleValue().floatValue(), SNumericValueY.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                pointValues.add(pointValue);
            }
        } else if (isDateTimeAxis()) {
            //axis view is presented as DATETIME type axis;
            List<ChartDataSet.ChartDataValue> dataValuesTemp = new ArrayList<>(dataValues);

            for (Iterator<ChartDataSet.ChartDataValue> iterator = dataValuesTemp.iterator(); iterator.hasNext(); ) {
                ChartDataSet.ChartDataValue dataValue = iterator.next();
                if (!(dataValue.getValueY() instanceof SNumericValue) || !(dataValue.getValueX() instanceof SCalendarValue)
                        || ((SCalendarValue) dataValue.getValueX()).getCalendar() == null) {
                    iterator.remove();
                    continue;
                }
                if (dataValue.getValueY().isEmpty()) {
                    iterator.remove();
                    continue;
                }
            }

            // Only the data set at position 0 sets the shared time origin.
            boolean isFirstItem = position == 0;

            long[] pointDateValuesX = getValuesWithOffsetOfDate(dataValuesTemp, isFirstItem);

            // Index i refers to the same point in the filtered list and in the minute offsets.
            for (int i = 0; i < pointDateValuesX.length; i++) {
                SNumericValue SNumericValueY = (SNumericValue) dataValuesTemp.get(i).getValueY();

                lineReplacementStrategy.setValueX(xAxisType, dataValuesTemp.get(i).getValueX());
                lineReplacementStrategy.setValueY(yAxisType, dataValuesTemp.get(i).getValueY());

                PointValue pointValue = new PointValue(pointDateValuesX[i], SNumericValueY.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                pointValues.add(pointValue);
            }
        }

        return pointValues;
    }

    /**
     * Turns each calendar into epoch milliseconds, then into whole minutes after baseValue; with a
     * base of 10:00:00, a point at 10:30:45 is 1,845,000 ms later, giving 1845 seconds and then 30
     * minutes, because integer division drops the seconds.
     */
    private long[] getValuesWithOffsetOfDate(List<ChartDataSet.ChartDataValue> dataValues, boolean isFirstItem) {
        long[] pointDateValues = new long[dataValues.size()];

        for (int i = 0; i < dataValues.size(); i++) {
            Calendar calendar = ((SCalendarValue) dataValues.get(i).getValueX()).getCalendar();
            // Points with a null calendar are removed by the caller before this runs, so they
            // take no part in the minimum.
            if (calendar != null) {
                long pointTimeInMillis = calendar.getTimeInMillis();
                pointDateValues[i] = pointTimeInMillis;
            }
        }

        // If the first data set has no valid points, the minimum of an empty array is 0, so its
        // base becomes 0 and offsets are minutes since the epoch.
        if (isFirstItem) {
            //if it's first legend all pointValues will be shifted to min date value
            baseValue = minValue(pointDateValues);
        }

        for (int i = 0; i < pointDateValues.length; i++) {
            pointDateValues[i] = (pointDateValues[i] - baseValue) / 1000 / 60;
        }

        return pointDateValues;
    }

    /**
     * Returns 0 for an empty array rather than the Long.MAX_VALUE starting point.
     */
    private long minValue(long[] values) {
        if (values.length == 0) {
            return 0;
        }
        long min = Long.MAX_VALUE;

        for (long value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    private boolean isDateTimeAxis() {
        return DataType.DATE.equals(xAxisType) || DataType.TIME.equals(xAxisType) || DataType.DATETIME.equals(xAxisType);
    }

    private void setLineShape(Line line, ChartUtils.ChartMarkerType markerType) {
        switch (markerType) {
            case CIRCLE:
                line.setShape(ValueShape.CIRCLE);
                break;
            case SQUARE:
                line.setShape(ValueShape.SQUARE);
                break;
            case RHOMBUS:
                line.setShape(ValueShape.DIAMOND);
                break;
            // Any other marker type hides the points, overriding the setHasPoints(true) set when
            // the line was built.
            default:
                line.setHasPoints(false);
                break;
        }
    }

    private void setLinePathEffect(Line line, ChartUtils.ChartLineType lineType) {
        // DASHED draws 10 px on and 10 px off, DOTTED draws 1 px on and 10 px off, and any other
        // type keeps a solid stroke.
        if (ChartUtils.ChartLineType.DASHED.equals(lineType)) line.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        else if (ChartUtils.ChartLineType.DOTTED.equals(lineType)) line.setPathEffect(new DashPathEffect(new float[]{1, 10}, 0));
    }

    private void setAxis(LineChartData data, List<AxisValue> axisValuesX) {
        // Uses the theme's global font, falling back to Verdana.
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");

        //axis parameters
        Axis axisX = new Axis();

        // Explicit values are set only for TEXT axes; for other types the list is empty and the
        // axis keeps its default values.
        if (!axisValuesX.isEmpty()) {
            axisX.setValues(axisValuesX);
            axisX.setMaxLabelChars(0);
        }

        axisX.setLineColor(chartControl.getGridColor())
                .setHasLines(true)
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisX);

        // The formatter receives baseValue so it can turn minute offsets back into dates or times.
        if (isDateTimeAxis()){
            axisX.setFormatter(new DateValueFormatter(xAxisType, baseValue));
        }

        data.setAxisXBottom(axisX);

        Axis axisY = new Axis().setHasLines(true)
                .setLineColor(chartControl.getGridColor())
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisY);

        data.setValueLabelTypeface(typeFace);

        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    /**
     * Keeps the left and right edges of the current maximum viewport and replaces only the
     * vertical range, then applies it as both the maximum and the current viewport; for example,
     * "0" and "100" give bottom 0 and top 100.
     */
    private void resetViewport(float startZoom, float endZoom) {
        Viewport zoomViewPort = new Viewport(getMaximumViewport());
        zoomViewPort.bottom = startZoom;
        zoomViewPort.top = endZoom;
        setMaximumViewport(zoomViewPort);
        setCurrentViewport(zoomViewPort);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inner-scroll handling runs only while zoomed in; at zoom level 1 events go straight to
        // the library.
        if (getZoomLevel() > 1) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public View getChartView() {
        return this;
    }

}
