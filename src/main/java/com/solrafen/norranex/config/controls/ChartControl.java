/*
 * Holds a chart control's configuration: chart type, legend, axes, series items, colours, sort
 * options and per-value pie colours. The JSON constructor sets defaults and then parses straight
 * away. The no-argument constructor only sets defaults. Each ChartAxisDataItem series gets its own
 * SelectDataQuery through getSelectQuery, and that query uses the control-level sort options. The
 * server filter methods apply each call to the search conditions of every series and merge the
 * results.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.ChartAxisDataItem;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.parsers.ColorParser;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ChartControl extends FormInput implements HasFieldId, ServerFilteredControl {

	private ChartUtils.ChartType chartType;
	/**
	 * Stays 0 when "intervalRefresh" is absent.
	 */
	private int intervalRefresh;
	private boolean isDrawValues;
	private ChartAxis chartAxisX;
	private ChartAxis chartAxisY;
    private List<ChartAxisDataItem> chartAxisDataItems;
    private ChartUtils.ChartLegendPosition legendPosition;
	/**
	 * Each colour stays 0 when its JSON key is absent.
	 */
	private int axisColor;
	private int gridColor;
	private int gridBgColor;
	private int legendBgColor;
    /**
     * Not assigned anywhere in this class, so getDataSourceId returns 0. Queries take their data
     * source id from each ChartAxisDataItem instead.
     */
    private int dataSourceId;
    /**
     * Starts as FieldId.EMPTY and changes only through setFieldId; JSON parsing never touches it.
     */
    private FieldId fieldId;
    private ChartUtils.ChartRefresh showRefreshButton;
    private ParsingUtils.ServerSortConditions serverSortOptions;
    private String emptyDataMessage;
    private String ratesExpression;
    private String chartTitle;
    /**
     * Maps a value text to a colour int; entries only accumulate, so a repeated value text keeps
     * the colour parsed last.
     */
    private Map<String, Integer> colorsMap;

    /**
     * Sets the same non-null defaults as the JSON constructor but parses nothing. chartType,
     * legendPosition, showRefreshButton, ratesExpression and both axes stay null.
     */
    public ChartControl() {
        fieldId = FieldId.EMPTY;
        emptyDataMessage = "";
        chartTitle = "";
        chartAxisDataItems = new ArrayList<>();
        colorsMap = new HashMap<>();
        serverSortOptions = new ParsingUtils.ServerSortConditions();
    }

	/**
	 * Defaults are set before parseFromJson so that any absent key keeps a non-null value. The
	 * inherited state comes from copyMe through super.
	 */
	public ChartControl(NorranexButton copyMe, JsonObject json, Config config) {
		super(copyMe);
        fieldId = FieldId.EMPTY;
        emptyDataMessage = "";
        chartTitle = "";
        chartAxisDataItems = new ArrayList<>();
        colorsMap = new HashMap<>();
        serverSortOptions = new ParsingUtils.ServerSortConditions();
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		JsonElement chartTypeJson = json.get("chartType");
		// A missing chartType is only logged; parsing continues and chartType stays null.
		// legendPosition below works the same way.
		if (null != chartTypeJson) {
			chartType = ChartUtils.ChartType.fromString(chartTypeJson
                    .getAsString());
		} else {
			Timber.e("Missed chartType");
		}

		JsonElement legendPositionJson = json.get("legendPosition");
		if (legendPositionJson != null) {
			legendPosition = ChartUtils.ChartLegendPosition.fromString(legendPositionJson
                    .getAsString());
		} else {
			Timber.e("Missed legendPosition");
		}


        JsonElement showButtonElement = json.get("refreshData");
        // showRefreshButton stays null when "refreshData" is absent, unlike emptyDataMessage,
        // which keeps its empty default.
        if (null != showButtonElement) {
            showRefreshButton = ChartUtils.ChartRefresh.fromString(showButtonElement
                    .getAsString());
        }

        JsonElement emptyMessageElement = json.get("emptyDataMessage");
        if (null != emptyMessageElement) {
            emptyDataMessage = emptyMessageElement.getAsString();
        }

        JsonElement ratesContentElement = json.get("ratesContent");
        // ratesExpression has no default, so it is null unless "ratesContent" is present.
        if (null != ratesContentElement) {
            ratesExpression = ratesContentElement.getAsString();
        }

		JsonElement isSharingEnabledJson = json.get("isSharingEnabled");
        // Sharing is enabled only when the integer is exactly 1; 0, 2 or any other number disables
        // it.
        if (isSharingEnabledJson != null) {
			setSharingEnabled(json.get("isSharingEnabled").getAsInt() == 1);
		}

		JsonElement chartTitleJson = json.get("chartTitle");
		if (chartTitleJson != null) {
			chartTitle = chartTitleJson.getAsString();
		}

		JsonElement intervalRefreshJson = json.get("intervalRefresh");
		if (intervalRefreshJson != null) {
			this.intervalRefresh = intervalRefreshJson.getAsInt();
		}

		JsonElement isDrawValuesJson = json.get("isDrawValues");
		if (isDrawValuesJson != null) {
			// Same 1-means-true rule as the sharing flag.
			isDrawValues = 1 == isDrawValuesJson.getAsInt();
		}

		JsonElement xJson = json.get("xAxis");
		// An axis is parsed only from a JSON object; a JSON null, primitive or array is ignored
		// and leaves the axis null.
		if (null != xJson && !xJson.isJsonNull() && xJson.isJsonObject()) {
            this.chartAxisX = ChartAxis.parseChartAxis(xJson.getAsJsonObject());
		}

		JsonElement yJson = json.get("yAxis");
		if (null != yJson && !yJson.isJsonNull() && yJson.isJsonObject()) {
            this.chartAxisY = ChartAxis.parseChartAxis(yJson.getAsJsonObject());
		}

        JsonElement chartDataJson = json.get("chartAxisData");
        // Accepts an array of objects or a single object. An array element that is not an object
        // makes getAsJsonObject throw. Any other shape passes an empty list on to
        // parseChartAxisData. The result replaces the default empty list.
        if (null != chartDataJson) {
            List<JsonObject> jsonObjects = new ArrayList<>();
            if (chartDataJson.isJsonArray()) {
                JsonArray jsonArray = chartDataJson.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    jsonObjects.add(jsonArray.get(i).getAsJsonObject());
                }
            } else if (chartDataJson.isJsonObject()) {
                jsonObjects.add(chartDataJson.getAsJsonObject());
            }
            chartAxisDataItems = ChartAxisDataItem.parseChartAxisData(jsonObjects, config);
        }

		// Colors
		JsonElement axisesColorJson = json.get("axisesColor");
		// Every colour key must hold a JSON object for ColorParser; another shape makes
		// getAsJsonObject throw.
		if (null != axisesColorJson) {
			axisColor = ColorParser.jsonToColor(axisesColorJson.getAsJsonObject());
		}

		JsonElement gridLinesColorJson = json.get("gridLinesColor");
		if (null != gridLinesColorJson) {
			gridColor = ColorParser.jsonToColor(gridLinesColorJson.getAsJsonObject());
		}

		JsonElement gridBgColorJson = json.get("gridBGColor");
		if (null != gridBgColorJson) {
			gridBgColor = ColorParser.jsonToColor(gridBgColorJson.getAsJsonObject());
		}

		JsonElement legendBgColorJson = json.get("legendBGColor");
		if (null != legendBgColorJson) {
			legendBgColor = ColorParser.jsonToColor(legendBgColorJson.getAsJsonObject());
		}

        // Called even when "chartSortOptions" is absent, so a null element reaches
        // parseServerSortConditions, and its result replaces the default.
        serverSortOptions = ParsingUtils.parseServerSortConditions(json.get("chartSortOptions"));

        JsonElement pieColorsJson = json.get("pieColors");
        if (null != pieColorsJson) {
            parsePieColors(pieColorsJson);
        }
    }

    /**
     * Normalizes the JSON into a list of objects the same way as "chartAxisData". Entries lacking
     * either valueText or valueColor are skipped. For example,
     * [{"valueText":"A",c1},{"valueText":"A",c2}] leaves one entry, A mapped to c2's colour.
     */
    private void parsePieColors(JsonElement pieColorsJson) {
        List<JsonObject> jsonObjects = new ArrayList<>();
        if (pieColorsJson.isJsonArray()) {
            JsonArray jsonArray = pieColorsJson.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    jsonObjects.add(jsonArray.get(i).getAsJsonObject());
            }
        } else if (pieColorsJson.isJsonObject()) {
            jsonObjects.add(pieColorsJson.getAsJsonObject());
        }
        if (!jsonObjects.isEmpty()) {
            for (JsonObject json : jsonObjects) {
                JsonElement valueTextElement = json.get("valueText");
                JsonElement valueColorElement = json.get("valueColor");
                if (valueTextElement != null && valueColorElement != null) {
                    String valueText = valueTextElement.getAsString();
                    int valueColor = ColorParser.jsonToColor(valueColorElement.getAsJsonObject());
                    colorsMap.put(valueText, valueColor);
                }
            }
        }
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

    public ChartUtils.ChartRefresh getShowRefreshButton() {
        return showRefreshButton;
    }

    public ChartUtils.ChartType getChartType() {
        return chartType;
    }

    public int getIntervalRefresh() {
        return intervalRefresh;
    }

    public boolean isDrawValues() {
        return isDrawValues;
    }

    public ChartAxis getChartAxisX() {
        return chartAxisX;
    }

    public ChartAxis getChartAxisY() {
        return chartAxisY;
    }

    public ChartUtils.ChartLegendPosition getLegendPosition() {
        return legendPosition;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ChartAxisDataItem> getChartAxisDataItems() {
        return chartAxisDataItems;
    }

    public ParsingUtils.ServerSortConditions getServerSortOptions() {
        return serverSortOptions;
    }

    /**
     * The data source comes from the series item, not from this control. Page size
     * Integer.MAX_VALUE requests every row in one page. Select fields are set only when at least
     * one axis field matched; otherwise the query keeps its own default selection. The result is
     * whatever the item's search options return from assignToQuery.
     */
    public SelectDataQuery getSelectQuery(ChartAxisDataItem chartAxisDataItem) {
        int dataSourceId = chartAxisDataItem.getDataSourceId();
        SelectDataQuery dataQuery = new SelectDataQuery();
        dataQuery.setDataSourceId(dataSourceId);
        dataQuery.setAggregates(chartAxisDataItem.getAggregates());
        dataQuery.setGroupBy(chartAxisDataItem.getGroupByClause());
        dataQuery.setPageSize(Integer.MAX_VALUE);
        dataQuery.setSortOptions(getServerSortOptions().serverSortOptions);
        List<DataField> fields = getDataSourceAxisFields(dataSourceId, chartAxisDataItem);
        if (!fields.isEmpty()) {
            dataQuery.setSelectFields(fields);
        }
        return chartAxisDataItem.getServerSearchOptions().assignToQuery(null, dataQuery);
    }

    /**
     * Reads the data source's fields from the application-wide Config. It keeps each non-hidden
     * field whose id equals the X field id or the Y field. When aggregates are present, the Y
     * field becomes the field name of the first aggregate function in the map's iteration order,
     * so at least one function must exist. For example, X "Month" with SUM over "Amount" returns
     * Month and Amount, in the data source map's order.
     */
    private List<DataField> getDataSourceAxisFields(int dataSourceId, ChartAxisDataItem chartAxisDataItem) {
        List<DataField> axisFields = new ArrayList<>();
        Config config = NorranexApplication.getConfig();
        Map<String, DataField> dataSourceFields = config.getDataSourceById(dataSourceId).getFields();
        for (Map.Entry<String, DataField> entry : dataSourceFields.entrySet()) {
            DataField field = entry.getValue();
            String yField = chartAxisDataItem.getFieldIdY();
            if (null != chartAxisDataItem.getAggregates() && null != chartAxisDataItem.getAggregates().getAggregateFunctions()) {
                AggregateFunction yFunction = chartAxisDataItem.getAggregates().getAggregateFunctions().entrySet().iterator().next().getValue();
                yField = yFunction.getFieldName();
            }
            if (!field.isHidden() && (field.getId().equals(chartAxisDataItem.getFieldIdX()) || field.getId().equals(yField))) {
                axisFields.add(field);
            }
        }
        return axisFields;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String searchKey) {
        if (null != chartAxisDataItems && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                dataItem.getServerSearchOptions().setSearchFilterValues(values, searchKey);
            }
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String searchKey) {
        HashMap<String, SValue> values = new HashMap<>();
        if (null != chartAxisDataItems && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ServerSearchConditions filters = dataItem.getServerSearchOptions();
                if (filters != null && filters.getSearchFilterValues(searchKey) != null) {
                    values.putAll(filters.getSearchFilterValues(searchKey));
                }
            }
        }
        return values;
    }

    @Override
    public List<String> getFilterVariables() {
        List<String> variables = new ArrayList<>();
        if (null != chartAxisDataItems && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                variables.addAll(dataItem.getServerSearchOptions().getVariables());
            }
        }
        return variables;
    }

    @Override
    public boolean isFilterReady(String searchKey) {
        boolean isReady = false;
        if (null != chartAxisDataItems && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ServerSearchConditions filters = dataItem.getServerSearchOptions();
                if (filters != null && filters.isFilterReady(searchKey)) {
                    isReady = true;
                } else {
                    return false;
                }
            }
        }
        return isReady;
    }

    @Override
    public void clearFilterValues() {
        if (null != chartAxisDataItems && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ServerSearchConditions filters = dataItem.getServerSearchOptions();
                if (filters != null) {
                    filters.clearValues();
                }
            }
        }
    }

	public int getAxisColor() {
		return axisColor;
	}

	public int getGridBgColor() {
		return gridBgColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public int getLegendBgColor() {
		return legendBgColor;
	}

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getRatesExpression() {
        return ratesExpression;
    }

    /**
     * Returns the live map built by parsePieColors, not a copy.
     */
    public Map<String, Integer> getPieColorsMap() {
        return colorsMap;
    }
}
