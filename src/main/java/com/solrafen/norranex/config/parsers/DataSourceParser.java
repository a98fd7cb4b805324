/*
 * Turns a JSON array of data-source descriptions into a map keyed by integer id, and then adds one
 * built-in spreadsheet data source with id -6 whose fields are fixed in code. parseDataSources
 * loops over the array and passes each object to parseFromJson. parseFromJson reads the identity
 * keys, the fields, the optional settings (common, category binding and type-specific parts) and
 * the relationships. After parsing, parseDataSources adds synthetic fields to the entries with ids
 * -1 and -2. Because the map is a HashMap filled with put, a later entry with the same id replaces
 * an earlier one. The built-in -6 entry is added last, so it replaces any parsed entry with id -6.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceBindingSettings;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;
import com.solrafen.norranex.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.norranex.database.DataSourceGeotrackingSettings;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceParser {

	/**
	 * The argument must be a JSON array, because getAsJsonArray throws IllegalStateException for
	 * any other element. An empty array still returns a map that holds the built-in -6 entry.
	 */
	public static Map<Integer, DataSource> parseDataSources(JsonElement jsonElement) {
		JsonArray array = jsonElement.getAsJsonArray();
		Map<Integer, DataSource> dataSources = new HashMap<Integer, DataSource>();
		for (int i = 0; i < array.size(); i++) {
			JsonObject itemObj = array.get(i).getAsJsonObject();
			DataSource ds = parseFromJson(itemObj);
			// The id -1 entry gets three extra fields keyed by their ids "date",
			// "reportContentTypeEnum" and "appDbId". Because these are put into the field map,
			// they replace any parsed field that has the same id.
			if (ds.getId() == -1) {
				DataField dateDateField = new DataField();
				dateDateField.setId("date");
				dateDateField.setName("date");
				dateDateField.setFieldType("date");
				ds.getFields().put(dateDateField.getId(), dateDateField);

				DataField fieldReportType = new DataField();
				fieldReportType.setId("reportContentTypeEnum");
				fieldReportType.setName("Report type");
				fieldReportType.setFieldType("enum");
				// The enum values are the two SharedReport.Type titles, in the order PDF and then
				// XLS.
				fieldReportType.setEnumValues(Arrays.asList(SharedReport.Type.PDF.getTitle(), SharedReport.Type.XLS.getTitle()));
				fieldReportType.setSearchable(true);
				fieldReportType.setSortable(false);
				ds.getFields().put(fieldReportType.getId(), fieldReportType);

				DataField fieldDbId = new DataField();
				fieldDbId.setId("appDbId");
				fieldDbId.setName("appDbId");
				fieldDbId.setFieldType("numeric");
				ds.getFields().put(fieldDbId.getId(), fieldDbId);

				// A parsed "reportContentType" field is made non-searchable only if the JSON
				// supplied one, so the null check covers sources that lack it.
				DataField fieldContentType = ds.getFields().get("reportContentType");

				if (fieldContentType != null)
					fieldContentType.setSearchable(false);
			} else if (ds.getId() == -2) {
				DataField referenceDataSourceField = new DataField();
				referenceDataSourceField.setId("referenceDataSource");
				referenceDataSourceField.setFieldType("numeric");
				ds.getFields().put(referenceDataSourceField.getId(), referenceDataSourceField);

				DataField referenceRowPrimaryKeyField = new DataField();
				referenceRowPrimaryKeyField.setId("referenceRowPrimaryKey");
				referenceRowPrimaryKeyField.setFieldType("numeric");
				ds.getFields().put(referenceRowPrimaryKeyField.getId(), referenceRowPrimaryKeyField);
			}
			// A duplicate id overwrites the earlier entry in the map.
			dataSources.put(ds.getId(), ds);
		}

		//Add Credit Cards data source
		DataSource ds = new DataSource();
		ds.setName("creditCards");
		// The id -6 is set both on the data source and as the dataId of its common settings, so
		// the two agree.
		ds.setId(-6);
		ds.setType(DataSource.Type.SPREADSHEET);
		// This source gets an empty relationships list. parseFromJson sets relationships only when
		// the JSON has a "relationships" key.
		ds.setRelationships(new ArrayList<Relationship>());
		DataSourceCommonSettings commonSettings = new DataSourceCommonSettings();
		commonSettings.setCacheMode("pulledData");
		commonSettings.setDataId(-6);
		commonSettings.setScope(DataSource.Scope.LOCAL);
		commonSettings.setTimeZone(0);
		ds.setCommonSettings(commonSettings);


		//StripeId(text) | Number | Brand(image) | ExpYear | ExpMonth | CvcCode |
		// AddressLine1 | AddressLine2 | AddressCity | AddressState | AddressCountry | AddressZip | CardholderName

		Map<String, DataField> fields = new HashMap<String, DataField>();
		{
			// Of the fields built here, only this synthetic numeric key is flagged as the primary
			// key.
			DataField norranexPrimaryKeyField = new DataField();
			norranexPrimaryKeyField.setName("norranex_primary_key");
			norranexPrimaryKeyField.setId("norranex_primary_key");
			norranexPrimaryKeyField.setFieldType("numeric");
			norranexPrimaryKeyField.setPrimaryKey(true);
			fields.put(norranexPrimaryKeyField.getId(), norranexPrimaryKeyField);

			DataField stripeIdField = new DataField();
			stripeIdField.setName("Stripe Id");
			stripeIdField.setId("StripeId");
			stripeIdField.setFieldType("text");
			fields.put(stripeIdField.getId(), stripeIdField);

			DataField numberField = new DataField();
			numberField.setName("Card number");
			numberField.setId("Number");
			numberField.setFieldType("text");
			fields.put(numberField.getId(), numberField);

			DataField brandField = new DataField();
			brandField.setName("Brand");
			brandField.setId("Brand");
			brandField.setFieldType("image");
			fields.put(brandField.getId(), brandField);

			DataField expYearField = new DataField();
			expYearField.setName("Exp year");
			expYearField.setId("ExpYear");
			expYearField.setFieldType("text");
			fields.put(expYearField.getId(), expYearField);

			DataField expMonthField = new DataField();
			expMonthField.setName("Exp month");
			expMonthField.setId("ExpMonth");
			expMonthField.setFieldType("text");
			fields.put(expMonthField.getId(), expMonthField);

			DataField cvcField = new DataField();
			cvcField.setName("Cvc");
			cvcField.setId("CvcCode");
			cvcField.setFieldType("text");
			fields.put(cvcField.getId(), cvcField);

			DataField addressLine1Field = new DataField();
			addressLine1Field.setName("Address line 1");
			addressLine1Field.setId("AddressLine1");
			addressLine1Field.setFieldType("text");
			fields.put(addressLine1Field.getId(), addressLine1Field);

			DataField addressLine2Field = new DataField();
			addressLine2Field.setName("Address line 2");
			addressLine2Field.setId("AddressLine2");
			addressLine2Field.setFieldType("text");
			fields.put(addressLine2Field.getId(), addressLine2Field);

			DataField addressCityField = new DataField();
			addressCityField.setName("Address city");
			addressCityField.setId("AddressCity");
			addressCityField.setFieldType("text");
			fields.put(addressCityField.getId(), addressCityField);

			DataField addressStateField = new DataField();
			addressStateField.setName("Address state");
			addressStateField.setId("AddressState");
			addressStateField.setFieldType("text");
			fields.put(addressStateField.getId(), addressStateField);

			DataField addressCountryField = new DataField();
			addressCountryField.setName("Address country");
			addressCountryField.setId("AddressCountry");
			addressCountryField.setFieldType("text");
			fields.put(addressCountryField.getId(), addressCountryField);

			DataField addressZipField = new DataField();
			addressZipField.setName("Address zip");
			addressZipField.setId("AddressZip");
			addressZipField.setFieldType("text");
			fields.put(addressZipField.getId(), addressZipField);

			DataField cardholderNameField = new DataField();
			cardholderNameField.setName("Cardholder name");
			cardholderNameField.setId("CardholderName");
			cardholderNameField.setFieldType("text");
			fields.put(cardholderNameField.getId(), cardholderNameField);
		}
		ds.setFields(fields);
		// The put runs after the loop, so this entry wins over a parsed source that also has id
		// -6.
		dataSources.put(ds.getId(), ds);

		return dataSources;
	}

	/**
	 * The keys "type", "guid", "id", "name" and "fields" are required. If one is missing, get
	 * returns null and the chained getAs call throws a NullPointerException. The keys "status",
	 * "settings" and "relationships" are optional and are skipped when absent.
	 */
	private static DataSource parseFromJson(JsonObject jsonObject) {
		DataSource ds = new DataSource();

		DataSource.Type dsType = DataSource.Type.fromValue(jsonObject.get("type").getAsString());

		ds.setType(dsType);
		ds.setGuid(jsonObject.get("guid").getAsString());
		ds.setId(jsonObject.get("id").getAsInt());
		ds.setName(jsonObject.get("name").getAsString());
		JsonElement statusElement = jsonObject.get("status");
		if (statusElement != null)
			ds.setStatus(statusElement.getAsString());

		JsonArray array = jsonObject.get("fields").getAsJsonArray();

		Map<String, DataField> fields = new HashMap<String, DataField>();
		for (int i = 0; i < array.size(); i++) {
			JsonObject itemObj = array.get(i).getAsJsonObject();
			// Fields are keyed by their own id, so if two fields share an id, the later one is
			// kept.
			DataField fld = DataField.parseFromJson(itemObj);

			fields.put(fld.getId(), fld);
		}

		ds.setFields(fields);

		JsonElement settingsElem = jsonObject.get("settings");

		if (settingsElem != null) {
			JsonObject settingsObj = settingsElem.getAsJsonObject();
			JsonElement commonElement = settingsObj.get("common");
			if (commonElement != null)
				ds.setCommonSettings(DataSourceCommonSettings.ParseFromJson(commonElement.getAsJsonObject()));

			// "categoryBinding" may be a single object or an array of objects, and both become a
			// list. Any other value, such as a JSON null or a primitive, results in an empty list
			// being set.
			JsonElement bindingSettingsElem = settingsObj.get("categoryBinding");

			if (bindingSettingsElem != null) {
				List<DataSourceBindingSettings> bindingSettings = new ArrayList<DataSourceBindingSettings>();

				if (bindingSettingsElem.isJsonObject()) {
					DataSourceBindingSettings bindSetting = DataSourceBindingSettings.ParseFromJson(bindingSettingsElem.getAsJsonObject());
					bindingSettings.add(bindSetting);
				} else if (bindingSettingsElem.isJsonArray()) {
					JsonArray bindingArray = bindingSettingsElem.getAsJsonArray();
					for (int i = 0; i < bindingArray.size(); i++) {
						JsonObject itemObj = bindingArray.get(i).getAsJsonObject();
						DataSourceBindingSettings bindSetting = DataSourceBindingSettings.ParseFromJson(itemObj);
						bindingSettings.add(bindSetting);
					}
				}

				ds.setBindingSettings(bindingSettings);
			}
			// Only the four listed types read type-specific settings, and every other type is left
			// without them. This switch runs only when a "settings" object exists.
			switch (ds.getType()) {
				case WEB_SERVICE: {
					JsonElement extSettingsElement = settingsObj.get("webServiceSettings");
					if (extSettingsElement != null)
						ds.setWebSettings(DataSourceWebServiceSettings.ParseFromJson(extSettingsElement.getAsJsonObject()));
					break;
				}
				case EXTERNAL_DB: {
					JsonElement extSettingsElement = settingsObj.get("extDbSettings");
					if (extSettingsElement != null)
						ds.setExtDbSettings(DataSourceExternalDbSettings.parse(extSettingsElement.getAsJsonObject()));
					break;
				}
				case GEOTRACKING: {
					DataSourceGeotrackingSettings dataSourceGeotrackingSettings = new DataSourceGeotrackingSettings();
					// The geotracking keys "DynamoDataSourceId" and "DynamoTableName" are read
					// from the top-level object, not from "settings". They are still read only
					// inside the settings branch, and a missing key throws a NullPointerException.
					int dynamoDataSourceId = jsonObject.get("DynamoDataSourceId").getAsInt();
					dataSourceGeotrackingSettings.setDynamoDataSourceId(dynamoDataSourceId);
					ds.setGeotrackingSettings(dataSourceGeotrackingSettings);
					break;
				}
				case GEOTRACKING_DYNAMO_DB: {
					DataSourceGeotrackingDynamoDbSettings settings = new DataSourceGeotrackingDynamoDbSettings();
					String tableName = jsonObject.get("DynamoTableName").getAsString();
					settings.setTableName(tableName);
					ds.setGeotrackingDynamoDbSettings(settings);
					break;
				}
			}
		}

		// When "relationships" is absent, setRelationships is never called on the data source.
		JsonElement relationshipsElem = jsonObject.get("relationships");

		if (relationshipsElem != null) {
			List<Relationship> relationship = new ArrayList<Relationship>();
			JsonArray relationshipArr = relationshipsElem.getAsJsonArray();
			for (int i = 0; i < relationshipArr.size(); i++) {
				JsonElement itemObj = relationshipArr.get(i);
				relationship.add(Relationship.ParseFromJson(itemObj.getAsJsonObject()));
			}
			ds.setRelationships(relationship);
		}

		return ds;
	}

}
