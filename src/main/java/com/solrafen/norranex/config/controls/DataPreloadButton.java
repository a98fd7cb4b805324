/*
 * Configures a button that lists data sources by id, optionally with a server-side search filter
 * for each, plus an offline mode with two icon paths. Parsing builds dsFilteredOptions keyed by
 * data source id. The ServerFilteredControl methods then fan out over every entry, so one
 * setFilterValues call stores the same values into each data source's conditions, and reads merge
 * or combine the results across them.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataPreloadButton extends NorranexButton implements ServerFilteredControl {

	private String offlineImagePath, onlineImagePath;
	
	public DataPreloadButton() {
	}

	private static String DATA_PRELOAD_TYPE  ="dataPreloadType";
	private static String OFFLINE_MODE = "offline_mode";
	private static String OFFLINE_IMAGE = "offlineImageIcon";
	private static String ONLINE_IMAGE = "onlineImageIcon";
	private static String SEARCH_FILTERS = "comboSearchFilter";

	private List<Integer> dataSources = new ArrayList<>();
	/**
	 * Stays null when the JSON has no comboSearchFilter array; every method below checks for null
	 * before iterating.
	 */
	private Map<Integer, ServerSearchConditions> dsFilteredOptions;
	private boolean hasOfflineMode = false;
	
	public DataPreloadButton(Control button, JsonObject json, Config config) {
		super(button);
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		// Offline mode is set only when dataPreloadType equals "offline_mode" exactly; both icon
		// keys are then read and must be present.
		if(json.has(DATA_PRELOAD_TYPE) && OFFLINE_MODE.equals(json.get(DATA_PRELOAD_TYPE).getAsString())){
			hasOfflineMode = true;
			offlineImagePath = json.get(OFFLINE_IMAGE).getAsString();
			onlineImagePath = json.get(ONLINE_IMAGE).getAsString();
		}

		// The dataSources array is required, and each entry must be an object with an integer id.
		for (JsonElement dataSource : json.getAsJsonArray("dataSources")) {
			dataSources.add(dataSource.getAsJsonObject().get("id").getAsInt());
		}
		
		//fill list of server search filters, keyed by datasource id
		if (json.has(SEARCH_FILTERS)) {
			JsonArray serverSearchFilters = json.getAsJsonArray(SEARCH_FILTERS);
			dsFilteredOptions = new HashMap<Integer, ServerSearchConditions>(serverSearchFilters.size());
			// A later entry with the same dataSourceId replaces an earlier one in the map.
			for(JsonElement filter: serverSearchFilters){
				int id = filter.getAsJsonObject().get("dataSourceId").getAsInt();
				// Starts from empty conditions, so a filter with no listSearchOptions, or with
				// isEnabled absent or false, still gets a map entry.
				ServerSearchConditions filterConditions = new ServerSearchConditions();
				JsonElement searchOptions = filter.getAsJsonObject().get("listSearchOptions");
				JsonObject jsonObj = searchOptions != null ? searchOptions.getAsJsonObject() : null;
				if(jsonObj!=null){
					DataSource ds = config.getDataSourceById(id);
					if ((jsonObj.has("isEnabled") && jsonObj.get("isEnabled").getAsBoolean())) {
						filterConditions = ParsingUtils.parseServerConditions(jsonObj, ds);
					}
				}
				dsFilteredOptions.put(id, filterConditions);
			}
		}
	}

	public Map<Integer, ServerSearchConditions> getDsFilteredOptions() {
		return dsFilteredOptions;
	}

	public List<Integer> getDataSources() {
		return dataSources;
	}
	
	public boolean hasOfflineMode(){
		return hasOfflineMode;
	}

	public String getOfflineImagePath() {
		return offlineImagePath;
	}

	public String getOnlineImagePath() {
		return onlineImagePath;
	}

	@Override
	public void setFilterValues(HashMap<String, SValue> values, String key) {
		if(dsFilteredOptions!=null && !dsFilteredOptions.isEmpty()){
			for(Map.Entry<Integer, ServerSearchConditions> entry: this.dsFilteredOptions.entrySet()){
				entry.getValue().setSearchFilterValues(values, key);
			}
		}

	}

	@Override
	public HashMap<String, SValue> getFilterValues(String key) {
		// Returns a new map, empty when there are no filters. putAll lets a later entry overwrite
		// a variable of the same name from an earlier one, and HashMap iteration order decides
		// which entry comes later.
		HashMap<String, SValue> vals = new HashMap<>();
		if(dsFilteredOptions!=null && !dsFilteredOptions.isEmpty()){
			for(Map.Entry<Integer, ServerSearchConditions> entry: dsFilteredOptions.entrySet()){
				ServerSearchConditions conditions = entry.getValue();
				if (conditions != null && conditions.getSearchFilterValues(key) != null){
					vals.putAll(conditions.getSearchFilterValues(key));
				}
			}
		}
		return vals;
	}

	@Override
	public List<String> getFilterVariables() {
		// Variables are concatenated without removing duplicates, so a name used by two data
		// sources appears twice.
		ArrayList<String> allVars = new ArrayList<>();
		if(dsFilteredOptions!=null && !dsFilteredOptions.isEmpty()){
			for(Map.Entry<Integer, ServerSearchConditions> entry: dsFilteredOptions.entrySet()){
				allVars.addAll(entry.getValue().getVariables());
			}
		}
		return allVars;
	}

	@Override
	public boolean isFilterReady(String key) {
		// Gives true only when there is at least one filter and every conditions object is
		// non-null and ready for key; an absent or empty map gives false. The loop stops at the
		// first entry that is not ready.
		boolean allFiltersReady = false;
		if(dsFilteredOptions!=null && !dsFilteredOptions.isEmpty()){
			for(Map.Entry<Integer, ServerSearchConditions> entry: dsFilteredOptions.entrySet()){
				ServerSearchConditions cond = entry.getValue();
				allFiltersReady = cond!=null && cond.isFilterReady(key);
				if(!allFiltersReady) break;
			}
		}
		return allFiltersReady;
	}

	@Override
	public void clearFilterValues() {
		if(dsFilteredOptions!=null && !dsFilteredOptions.isEmpty()){
			for(Map.Entry<Integer, ServerSearchConditions> entry: dsFilteredOptions.entrySet()){
				ServerSearchConditions cond = entry.getValue();
				if(cond!=null){
					cond.clearValues();
				}
			}
		}
	}
}
