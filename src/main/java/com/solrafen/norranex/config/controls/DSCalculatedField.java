/*
 * Configures a calculated field whose value comes from an aggregate over a data source. The JSON
 * constructor reads the formula, data source, field, sort and server-side search settings, and
 * getSelectQuery later combines them into a SelectDataQuery. Filter values are stored per key in
 * the shared ServerSearchConditions, so setFilterValues with a given key must come before
 * getSelectQuery with that key for the filter to reach the query. getFieldType derives the data
 * type from the aggregate function and, when one field is aggregated, from that field's type in
 * the global configuration.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {

	/**
	 * Stays 0 when the JSON has no dataSourceId. Unlike the transient fields below, it is kept by
	 * Java serialization and by Gson's default settings.
	 */
	private int dataSourceId;
	private transient AggregateFunction aggregateFunction;
	private transient ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
	private transient ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
	/**
	 * Leaves aggregateFunction null; only the JSON constructor assigns it.
	 */
	public DSCalculatedField() {
	}

	public DSCalculatedField(NorranexButton button, JsonObject json, Config config) {
		super(button, json, config);
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		// A missing formula yields AggregateFunction.none() rather than null, so later calls on
		// aggregateFunction have an object to work with.
		if (json.get("formula") != null) {
			aggregateFunction = AggregateFunction.fromString(json.get("formula").getAsString());
		} else {
			aggregateFunction = AggregateFunction.none();
		}
		// Read before the search options below, because both search parsing steps look up the data
		// source by this id.
		if (json.get("dataSourceId") != null) {
			dataSourceId = json.get("dataSourceId").getAsInt();
		}
		if (json.get("fieldId") != null) {
			setFieldId(FieldId.parseFromJson(json, "fieldId"));
		}
		setTypeCalculatedField(DataType.DATASOURCE);
		serverSortOptions = ParsingUtils.parseServerSortConditions(json.get("listSortOptions"));
		JsonElement listSearchOptions = json.get("listSearchOptions");
		// requestParams is set after parseSearchOptions because that call may replace
		// serverSearchOptions with a new object, which would drop params set earlier.
		if(listSearchOptions!=null){
			parseSearchOptions(listSearchOptions, config);
			serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptions.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
		}
	}

	@Override
	public void setFilterValues(HashMap<String, SValue> values, String key) {
		serverSearchOptions.setSearchFilterValues(values, key);
	}

	@Override
	public HashMap<String, SValue> getFilterValues(String key) {
		return serverSearchOptions.getSearchFilterValues(key);
	}
	
	@Override
	public List<String> getFilterVariables(){
		return serverSearchOptions.getVariables();
	}

	@Override
	public boolean isFilterReady(String key){
		return serverSearchOptions.isFilterReady(key);
	}
	@Override
	public void clearFilterValues(){
		serverSearchOptions.clearValues();
	}

	private void parseSearchOptions(JsonElement json, Config config) {
		JsonObject jsonObject = json.getAsJsonObject();
		// When isEnabled is absent or false, the empty conditions created at field initialization
		// are kept.
		if ((jsonObject.get("isEnabled") != null && jsonObject.get("isEnabled").getAsBoolean())) {
			serverSearchOptions = ParsingUtils.parseServerConditions(json, config.getDataSourceById(getDataSourceId()));
		}
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public SelectDataQuery getSelectQuery(String key) {
		SelectDataQuery query = new SelectDataQuery();
		query.setAggregateFunction(getAggregateFunction());
		query.setDataSourceId(getDataSourceId());
		query.setSortOptions(serverSortOptions.serverSortOptions);
		// Copies the filter values stored under key into the query.
		getServerFilter().assignToQuery(key, query);
		return query;
	}

	public String getDsFieldType() {
		String fieldId = aggregateFunction.getAffectedField();
		// With no single affected field, the type follows from the function: CUSTOM gives "text",
		// FIRST or LAST gives "datasourceitem", and any other function gives "numeric".
		if (StringUtils.isEmpty(fieldId)) {
			DataSourceEnums.AggregateFunctionType functionType = aggregateFunction.getFunctionType();
			if (functionType == DataSourceEnums.AggregateFunctionType.CUSTOM) {
				return "text";
			} else if (functionType == DataSourceEnums.AggregateFunctionType.FIRST || functionType == DataSourceEnums.AggregateFunctionType.LAST) {
				return "datasourceitem";
			} else {
				return "numeric";
			}
		}

		// Returns "" when either the data source or the field cannot be found, which getFieldType
		// maps to TEXT.
		DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(getDataSourceId());
		if (dataSource == null) {
			return "";
		}
		DataField field = dataSource.getFieldById(fieldId);
		return field != null ? field.getFieldType() : "";
	}

	@Override
	public DataType getFieldType() {
		// COUNT is numeric whatever field it counts, so the field lookup is skipped.
		if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.COUNT) {
			return DataType.NUMBER;
		}
		String dsFieldType = getDsFieldType();
		switch (dsFieldType) {
			case "numeric":
				return DataType.NUMBER;
			case "datetime":
				return DataType.DATETIME;
			case "date":
				return DataType.DATE;
			case "time":
				return DataType.TIME;
			case "fulltime":
				return DataType.FULL_TIME;
			case "boolean":
				return DataType.BOOLEAN;
			// Covers "", "text" and "datasourceitem"; for example FIRST with no affected field
			// yields "datasourceitem" and so TEXT.
			default:
				return DataType.TEXT;
		}
	}
	
	public ServerSearchConditions getServerFilter(){
		return serverSearchOptions;
	}

	@Override
	public String getPaymentFieldType() {
		return "_dontuse_"; // this is not used
	}
}
