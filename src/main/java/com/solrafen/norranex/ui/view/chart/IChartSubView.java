/*
 * Contract that each chart kind implements: it builds its chart from a ChartControl, receives the
 * axes, data sets, listener and ChartReplacer, and returns the View to place on screen.
 */
package com.solrafen.norranex.ui.view.chart;

import android.view.View;

import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;

import java.util.List;

/**
 * One chart kind (bar, line, pie) inside SChartsView.
 */
interface IChartSubView {

    void createChart(ChartControl chartControl);

    void setChartAxis(ChartAxis xAxis, ChartAxis yAxis);

    void setChartDataSets(List<ChartDataSet> dataSets);

    void setOnChartListener(OnChartListener listener);

    void setChartReplacer(ChartReplacer chartReplacer);

    View getChartView();
}
