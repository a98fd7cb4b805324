/*
 * Draws the first data set as a pie chart, with one slice per numeric y value, labelled through a
 * ChartReplacer whose pie strategy also receives each slice's percentage of the absolute total.
 * Slices are built only when x is TEXT and y is NUMBER; otherwise the view gets empty pie data.
 * Colours come from the control's pie colour map, keyed by x text, or from a palette by position
 * when there is no map, and each slice adds a legend entry that is passed to the listener.
 * createChart, setChartAxis, setChartReplacer and setOnChartListener must run before
 * setChartDataSets, which reads what they store.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SNumericValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

class SPieChartView extends PieChartView implements IChartSubView {

    private List<SChartLegendView.LegendItem> legendValues;
    /**
     * Maps x text to a slice colour; when null, colours come from a palette by position.
     */
    private Map<String, Integer> colorsMap;
    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;

    // axis type
    private DataType xAxisType;
    private DataType yAxisType;

    private boolean hasLabels = false;
    private boolean hasLabelForSelected = true;

    public SPieChartView(Context context) {
        super(context);
        legendValues = new ArrayList<>();
    }

    @Override
    public void createChart(ChartControl chartControl) {
        //show value label
        hasLabels = chartControl.isDrawValues();
        colorsMap = chartControl.getPieColorsMap();

        //value selection turn on, if chart does not have label values
        hasLabelForSelected = !hasLabels;
        // As in the line chart, permanent value labels switch tap selection off.
        setValueSelectionEnabled(!hasLabels);
        // A fill ratio of 1 lets the pie use all of the available area.
        setCircleFillRatio(1f);

        setOnValueTouchListener(new PieChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int arcIndex, SliceValue value) {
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
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartDataSets) {
        //PIE chart type has only one set of data values
        ChartDataSet chartDataSet = chartDataSets.get(0);

        List<SliceValue> sliceValues = setChartAxisValue(chartDataSet);
        setChartData(sliceValues);

        onChartListener.onStartLegendDraw(legendValues);
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;

        PieReplacementStrategy pieReplacementStrategy = new PieReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(pieReplacementStrategy);
    }

    private List<SliceValue> setChartAxisValue(ChartDataSet chartDataSet) {
        legendValues.clear();
        List<SliceValue> sliceValues = new ArrayList<>();

        if (DataType.TEXT.equals(xAxisType) && DataType.NUMBER.equals(yAxisType)) {
            List<ChartDataSet.ChartDataValue> dataValues = chartDataSet.getValue();

            //axis view is presented as PIE type axis;
            float percentSum = calculatePercent(dataValues);
            PieReplacementStrategy pieReplacementStrategy = (PieReplacementStrategy) chartReplacer.getReplacementStrategy();

            for (ChartDataSet.ChartDataValue dataValue : dataValues) {
                if (!(dataValue.getValueY() instanceof SNumericValue)) continue;
                if (dataValue.getValueY().isEmpty()) { continue; }

                SNumericValue SNumericValueY = (SNumericValue) dataValue.getValueY();

                float pieDataValueY = SNumericValueY.doubleValue().floatValue();

                pieReplacementStrategy.setValueY(yAxisType, dataValue.getValueY());
                pieReplacementStrategy.setValueX(xAxisType, dataValue.getValueX());

                // A negative y gives a negative percentage, because the sum is built from absolute
                // values.
                float percent = pieDataValueY / percentSum;

                // When every value is zero, the division yields NaN or infinity, and the percent
                // is set to 0.
                if (Float.isInfinite(percent) || Float.isNaN(percent)) {
                    percent = 0;
                }

                pieReplacementStrategy.setPercent(percent);

                String pieDataValueX = dataValue.getValueX().getTextValue();
                // The position is the index in the full list, skipped values included, and is used
                // only when no colour map exists.
                int color = getColor(pieDataValueX, dataValues.indexOf(dataValue));

                SliceValue sliceValue = new SliceValue(SNumericValueY.doubleValue().floatValue(), color)
                        .setLabel(chartReplacer.executeExpression())
                        .setTarget(20);

                legendValues.add(new SChartLegendView.LegendItem(color, pieDataValueX));

                sliceValues.add(sliceValue);
            }
        }

        return sliceValues;
    }

    /**
     * With a map, text that is not in it gets a random colour, so the same slice can change colour
     * between calls.
     */
    private int getColor(String text, int position) {
        if (colorsMap == null) return ChartUtils.getColor(position);

        if (colorsMap.containsKey(text)) return colorsMap.get(text);

        return ChartUtils.generateRandomColor();
    }

    private float calculatePercent(List<ChartDataSet.ChartDataValue> dataValues) {
        float sum = 0;

        for (ChartDataSet.ChartDataValue dataValue : dataValues) {
            if (!(dataValue.getValueY() instanceof SNumericValue)) { continue; }
            if (dataValue.getValueY().isEmpty()) { continue; }

            SNumericValue SNumericValueY = (SNumericValue) dataValue.getValueY();
            float pieDataValueY = SNumericValueY.doubleValue().floatValue();

            // Non-finite values are left out of the sum, so one infinite y cannot make every other
            // percent zero.
            if (Float.isInfinite(pieDataValueY) || Float.isNaN(pieDataValueY)) continue;

            sum += Math.abs(pieDataValueY);
        }

        return sum / 100.0f;
    }

    private void setChartData(List<SliceValue> sliceValues) {
        PieChartData pieChartData;

        // With no slices, a bare PieChartData is applied and none of the label styling below is
        // set.
        if (!sliceValues.isEmpty()) {
            pieChartData = new PieChartData(sliceValues);
            pieChartData.setHasLabels(hasLabels);
            pieChartData.setHasLabelsOnlyForSelected(hasLabelForSelected);
            pieChartData.setValueLabelTypeface(StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana"));
            pieChartData.setValueLabelsTextColor(Color.WHITE);

            // The label size comes from the configured initial text size through the app
            // resources; this cast requires the view's context to be a NorranexContext.
            int textSize = (int) ((NorranexContext) getContext()).getNorranexResources()
                    .getFontSize(NorranexApplication.getConfig().getInitTextSize());

            // The pixel size is converted with the screen density before it is passed to the
            // library.
            pieChartData.setValueLabelTextSize(lecho.lib.hellocharts.util.ChartUtils.px2dp(getResources().getDisplayMetrics().density, textSize));
            pieChartData.setHasLabelsOutside(false);
            pieChartData.setHasCenterCircle(false);
        } else {
            pieChartData = new PieChartData();
        }

        setPieChartData(pieChartData);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the line chart, inner-scroll handling runs for every touch, whatever the zoom
        // level.
        ViewUtils.processInnerScroll(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    public View getChartView() {
        return this;
    }

}
