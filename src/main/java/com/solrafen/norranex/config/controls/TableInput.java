/*
 * Describes a table-input control that, after its superclass's parsing, reads a cell view (a
 * template of child controls plus a cell height) and optional server-side search options. Filter
 * methods required by ServerFilteredControl delegate to the ServerSearchConditions object.
 * getSelectQuery builds the child data source query for this control's data source and then lets
 * the search conditions apply themselves to that query under the given tag.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ControlParser;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableInput extends AbstractTableInput implements ServerFilteredControl {

    /**
     * Null when the JSON had no cellControls entry, which callers can tell apart from an empty
     * list.
     */
    private List<Control> cellControls = null;
    /**
     * -1 means no cellHeight was given in the JSON.
     */
    private int cellHeight = -1;

    // Server side serverSearchOptions settings
    private transient ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    private boolean hasServerSearchSettings = false;

    public TableInput() {
    }

    public TableInput(NorranexButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject jsonControl, Config config, Gson gson) {
        super.parseFromJson(jsonControl, config, gson);
        if(jsonControl.has("tableCellView")){
            JsonObject jsonTableCellView = jsonControl.get("tableCellView").getAsJsonObject();
            JsonElement jsonCellControls = jsonTableCellView.get("cellControls");
            if (jsonCellControls != null) {            
                // Each child object is parsed by ControlParser and added in JSON order, so the
                // cell template keeps the configured order.
                List<JsonObject> jsonChildControls = getJsonArray(jsonCellControls);            
                cellControls = new ArrayList<>();
                for (JsonObject jsonChildControl : jsonChildControls) {
                    Control childControl = ControlParser.parse(jsonChildControl, gson, config);
                    cellControls.add(childControl);
                }
            }
            if (jsonTableCellView.has("cellHeight")) {
                cellHeight = jsonTableCellView.get("cellHeight").getAsInt();
            }        
        }


             
        // Search options

        JsonElement jsonListSearchOptions = jsonControl.get("listSearchOptions");

        // parseSearchOptions may replace serverSearchOptions first, and requestParams are then
        // stored on whichever object is current; when search is disabled they go on the default
        // instance.
        if (jsonListSearchOptions != null) {
        	parseSearchOptions(jsonListSearchOptions, config);
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(jsonListSearchOptions.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
            
        }
    }

    private void parseSearchOptions(JsonElement jsonListSearchOptions, Config config) {
    	JsonObject options = jsonListSearchOptions.getAsJsonObject();
        // A missing or false isEnabled leaves the default conditions in place and
        // hasServerSearchSettings false.
        if (options.get("isEnabled") != null && options.get("isEnabled").getAsBoolean()) {
			hasServerSearchSettings = true;
			serverSearchOptions = ParsingUtils.parseServerConditions(jsonListSearchOptions, config.getDataSourceById(getDataSourceId()));
		}
	}

    public List<Control> getCellControls() {
        return cellControls;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterId) {
    	serverSearchOptions.setSearchFilterValues(values, filterId);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterId) {
    	return serverSearchOptions.getSearchFilterValues(filterId);
    }

    public ServerSearchConditions getServerFilter(){
        return serverSearchOptions;
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public boolean isFilterReady(String id){
        return serverSearchOptions.isFilterReady(id);
    }

    @Override
    public void clearFilterValues() {
        serverSearchOptions.clearValues();
    }

    /**
     * The query is composed from the given data source item and this control's data source id,
     * then the current search conditions are applied to it under the tag.
     */
    public SelectDataQuery getSelectQuery(String tag, DatasourceItem dataSourceItem){
        SelectDataQuery query = DataSourceUtils.composeChildDataSourceSelectQuery(dataSourceItem, getDataSourceId());

        getServerFilter().assignToQuery(tag, query);

        return query;
    }

    public boolean isHasServerSearchSettings() {
		return hasServerSearchSettings;
	}

}
