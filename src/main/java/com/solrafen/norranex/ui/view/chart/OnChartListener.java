/*
 * Callback that a chart sub-view uses to report its legend items before drawing them, and the data
 * source row behind a touched value.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.List;

/**
 * Told by a chart sub-view when its legend items are known and when a value is touched.
 */
interface OnChartListener {

    void onStartLegendDraw(List<SChartLegendView.LegendItem> legendItems);

    void onValueTouched(DatasourceItem datasourceItem);
}
