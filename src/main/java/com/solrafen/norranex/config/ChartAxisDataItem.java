/*
 * Describes one data series of a chart and parses it from JSON, covering its data source, X and Y
 * fields, styling, grouping and aggregation, and server search conditions. parseChartAxisData
 * turns a list of JSON objects into items in the same order, each parsed into a fresh instance.
 * Absent keys leave the defaults: NONE marker and line types, an empty title, zero data source id
 * and color, and null grouping and aggregates.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.parsers.ColorParser;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.GroupByClause;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

public class ChartAxisDataItem {

    private int dataSourceId;
    private String fieldIdX;
    private String fieldIdY;
    private String dataTitle = "";
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    private int lineColor;
    private Aggregates aggregates;
    private GroupByClause groupByClause;
    /**
     * Starts non-null so request params can be written into it during parsing. An enabled search
     * block later replaces the whole object.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldIdX() {
        return fieldIdX;
    }

    public String getFieldIdY() {
        return fieldIdY;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public int getLineColor() {
        return lineColor;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public static List<ChartAxisDataItem> parseChartAxisData(List<JsonObject> listDataItems, Config config) {
        List<ChartAxisDataItem> chartAxisDataItems = new ArrayList<ChartAxisDataItem>();

        // A null list yields an empty list rather than null.
        if(listDataItems != null) {
            for (JsonObject jsonObject : listDataItems) {
                ChartAxisDataItem chartAxisDataItem = new ChartAxisDataItem().parseChartAxisDataItem(
                        jsonObject.getAsJsonObject(), config);
                chartAxisDataItems.add(chartAxisDataItem);
            }
        }
        return chartAxisDataItems;
    }

    /**
     * Returns this so the call can follow construction. Input that is not a JSON object leaves
     * every field at its default.
     */
    private ChartAxisDataItem parseChartAxisDataItem(JsonElement chartElement, Config config) {
        if (chartElement != null && !chartElement.isJsonNull() && chartElement.isJsonObject()) {
            JsonObject json = chartElement.getAsJsonObject();
            JsonElement jEl;

            // The data source id is read first because the grouping and search blocks below look
            // up the data source by it. If those blocks were moved above this, they would use the
            // default id 0.
            jEl = json.get("dataSourceId");
            if (jEl != null) {
                dataSourceId = jEl.getAsInt();
            }

            jEl = json.get("fieldIdX");
            if (jEl != null) {
                // Angle brackets are stripped from field ids, so "<price>" is stored as "price".
                fieldIdX = jEl.getAsString().replace("<", "").replace(">", "");
            }

            jEl = json.get("fieldIdY");
            if (jEl != null) {
                fieldIdY = jEl.getAsString().replace("<", "").replace(">", "");
            }

            jEl = json.get("dataTitle");
            if (jEl != null) {
                dataTitle = jEl.getAsString();
            }

            jEl = json.get("markerType");
            if (jEl != null) {
                markerType = ChartUtils.ChartMarkerType.fromString(jEl.getAsString());
            }

            jEl = json.get("lineType");
            if (jEl != null) {
                lineType = ChartUtils.ChartLineType.fromString(jEl.getAsString());
            }

            jEl = json.get("lineColor");
            if (jEl != null) {
                // The color must be a JSON object that ColorParser can read. The result is kept as
                // an int color.
                lineColor = ColorParser.jsonToColor(jEl.getAsJsonObject());
            }
            jEl = json.get("groupBySettings");
            if (jEl != null) {
                parseGroupBySettings(jEl, config);
            }
            jEl = json.get("chartSearchOptions");
            if (jEl != null) {
                DataSource dataSource = config.getDataSourceById(getDataSourceId());

                JsonObject chartSearchOptions = jEl.getAsJsonObject();
                serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(chartSearchOptions, dataSource);
                // Request params are parsed whenever the block exists. When isEnabled is true, the
                // parsed conditions replace serverSearchOptions entirely, including the object
                // that just received those params.
                if(chartSearchOptions.get("isEnabled") != null && chartSearchOptions.get("isEnabled").getAsBoolean())
                    serverSearchOptions = ParsingUtils.parseServerConditions(jEl, dataSource);
            }
        }

        return this;
    }

    /**
     * Reads groupBy against the item's data source and reads aggregations separately. Either key
     * may be absent, and its field then stays null.
     */
    private void parseGroupBySettings(JsonElement groupBySettingsEl, Config config) {
        JsonObject groupBySettingsObj = groupBySettingsEl.getAsJsonObject();
        if (!groupBySettingsObj.isJsonObject()) return;

        JsonElement jEl;
        jEl = groupBySettingsObj.get("groupBy");
        if (jEl != null) {
            groupByClause = GroupByClause.parseGroupBy(jEl, config.getDataSourceById(getDataSourceId()));
        }
        jEl = groupBySettingsObj.get("aggregations");
        if (jEl != null) {
            aggregates = Aggregates.parseAggregates(jEl);
        }
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

}
