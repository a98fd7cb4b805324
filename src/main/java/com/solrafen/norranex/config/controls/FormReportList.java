/*
 * Configures a list of saved form reports. fromJson collects the form ids to show and a
 * date-grouping flag. assignSearchFilter later turns those ids, the app database id and any
 * advanced search items into the where items of a SelectDataQuery. Sort options put a descending
 * date sort first when grouping is on, report columns get their own localization keys, and search
 * and delete are switched on without conditions.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
    /**
     * Only appended to by fromJson, so a second fromJson call adds to the ids already held.
     */
    private List<String> formIds = new ArrayList<>();
    private boolean groupByDate = false;

    public FormReportList() {}

    public FormReportList(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject jsonObject, Config config, Gson configGson) {
        super.fromJson(jsonObject, config, configGson);

        // The data source id is set to -1 after the parent has parsed, whatever value the parent
        // set.
        setDataSourceId(-1);
        // formMultiSelect wins over formId; if it is present but not an array, no id is added and
        // formId is not read. Each element must be an object with an "id" member, so
        // [{"id":"12"},{"id":"15"}] yields ids 12 and 15.
        if (jsonObject.has("formMultiSelect")) {
            JsonElement formElement = jsonObject.get("formMultiSelect");
            if (formElement.isJsonArray()){
                JsonArray array = formElement.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject asJsonObject = array.get(i).getAsJsonObject();
                    String id = asJsonObject.get("id").getAsString();
                    formIds.add(id);
                }
            }
        } else if (jsonObject.has("formId")) {
            String id = jsonObject.get("formId").getAsString();
            formIds.add(id);
        }

        // groupByDate is read without a has check, so the key must exist; only the exact string
        // "1" turns grouping on, so "0" or "true" leave it off.
        groupByDate = "1".equals(jsonObject.get("groupByDate").getAsString());
    }

    /**
     * Returns the held list itself, so a caller's changes alter the ids used by later filters.
     */
    public List<String> getFormIds() {
        return formIds;
    }

    /**
     * Looks up the data source by the control's current id and offers its report name and content
     * type fields for simple search.
     */
    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> fields = new ArrayList<>();
        Config config = NorranexApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(getDataSourceId());

        fields.add(dataSource.getFieldById("reportName"));
        fields.add(dataSource.getFieldById("reportContentType"));
        return fields;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // The fixed form and app-database groups come first; advanced search items, when there are
        // any, follow them.
        List<WhereItem> wheres = createWhereItem(NorranexApplication.getConfig().getAppDbId());
        List<WhereItem> advSearchItems = getAdvancedSearchWhereItems();
        if (advSearchItems != null) {
            wheres.addAll(advSearchItems);
        }

        query.setWhereItems(wheres);
    }

    /**
     * Builds two bracketed groups: one formId equality per id with an OR connector, then appDbId
     * equal to the given id or null. For ids 12 and 15 and appDbId 3 this reads ( formId=12 OR
     * formId=15 ) AND ( appDbId=3 OR appDbId IS NULL ). With no form ids the first group holds
     * only its brackets, and appDbId must be non-null because toString is called on it.
     */
    private List<WhereItem> createWhereItem(Integer appDbId) {
        List<WhereItem> whereItems = new ArrayList<>();
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));

        List<String> formIds = getFormIds();
        for (String formId : formIds) {
            DataField formIdField = new DataField();
            formIdField.setId("formId");
            whereItems.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, formId, "OR"));
        }
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        DataField field = new DataField();
        field.setId("appDbId");
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, appDbId.toString(), "OR"));
        whereItems.add(new WhereItem(field, AdvancedSearchCondition.IS_NULL, "", "OR"));
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        return whereItems;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    @Override
    public List<SortOption> getSortOptions() {
        List<SortOption> resultOptions = new ArrayList<>();
        // When grouping by date, a checked DESC sort on the date field goes ahead of every
        // inherited option; a null inherited list leaves only that entry.
        if (isGroupByDate()) {
            SortOption sortOption = new SortOption();
            sortOption.setChecked(true);
            sortOption.setFieldId("date");
            sortOption.setSortType("DESC");
            resultOptions.add(sortOption);
        }
        List<SortOption> listOptions = super.getSortOptions();
        if (listOptions != null) {
            resultOptions.addAll(listOptions);
        }
        return resultOptions;
    }

    @Override
    public String getLocalizedFieldName(DataField dataField) {
        // reportName, timestamp and reportContentTypeEnum map to the keys reportName, reportDate
        // and reportFormat. Any other id gets an empty key and falls through to the parent's
        // naming.
        String localizationKey = "reportName";
        String id = dataField.getId();
        if (!"reportName".equals(id)) {
            if ("timestamp".equals(dataField.getId())) {
                localizationKey = "reportDate";
            } else if ("reportContentTypeEnum".equals(dataField.getId())) {
                localizationKey = "reportFormat";
            } else {
                localizationKey = "";
            }
        }

        if (StringUtils.isNotBlank(localizationKey)) {
            return Utils.getLocalString(localizationKey, dataField.getName());
        }

        return super.getLocalizedFieldName(dataField);
    }

    /**
     * Report lists always show the advanced search button.
     */
    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }

    /**
     * Report lists always grant delete permission.
     */
    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }
}
