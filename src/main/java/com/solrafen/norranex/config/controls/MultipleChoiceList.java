/*
 * Holds the settings of a choice-list input control that is read from a JSON object. The JSON
 * constructor hands the object to the superclass and then to parseFromJson. That method sets the
 * selection type and view mode, then builds either a data-source option list (with search
 * conditions, request params and sort options) or a static set of option strings. It then reads
 * the delimiter, instructions, default value, input theme and payment field type. The
 * ServerFilteredControl methods all delegate to the search conditions held inside dbOptions, so
 * they act on whatever a data-source list parse put there.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValueByFormula;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValueByFormula, ServerFilteredControl {
    /**
     * Starts as FieldId.EMPTY; parseFromJson never sets it, so only setFieldId changes it.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private Instructions instructions;
    private String placeHolder = "";
    private SelectionType selectionType = SelectionType.SINGLE;
    private ViewMode viewMode = ViewMode.STANDARD;
    /**
     * A LinkedHashSet keeps options in the order they were added and drops repeats, so
     * ["A","B","A"] becomes A, B.
     */
    private Set<String> options = new LinkedHashSet<String>();
    private boolean allowAddOptions;

    /**
     * Null until parseFromJson or setDelimiter runs; parsing always stores a value, ", " when the
     * key is missing.
     */
    private String delimiter;

    /**
     * Replaced as a whole by parseFromJson in data-source mode; in static mode it keeps this fresh
     * instance.
     */
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
    private String inputThemeName;
    /**
     * Overwritten on every parse by PaymentField.parseFromJson, which falls back to CUSTOM.
     */
    private String paymentFieldType = PaymentField.CUSTOM;

    public MultipleChoiceList() {
    }
    /**
     * Stays "" unless the JSON carries a "default" key.
     */
    private String defaultValue = "";

    /**
     * The superclass reads its part of the JSON first; config is needed afterwards to resolve data
     * sources by id.
     */
    public MultipleChoiceList(NorranexButton norranexButton, JsonObject jsonObject, Config config) {
        super(norranexButton, jsonObject);
        parseFromJson(jsonObject, config);
    }

    public static enum SelectionType {
        SINGLE,
        MULTIPLE
    }

    public static enum ChoiceListSource {
        DATA_SOURCE,
        STATIC_LIST
    }

    public static enum ViewMode {
        STANDARD,
        EXTENDED
    }

    public void parseFromJson(JsonObject json, Config config) {

        // Only the exact text "single" gives SINGLE; any other present value gives MULTIPLE, and a
        // missing key gives SINGLE.
        if (json.get("selectionType") != null) {
            String sType = json.get("selectionType").getAsString();
            setSelectionType("single".equals(sType) ? SelectionType.SINGLE : SelectionType.MULTIPLE);
        } else {
            setSelectionType(SelectionType.SINGLE);
        }

        // Only the exact text "Extended View" selects EXTENDED; every other value, or no key,
        // gives STANDARD.
        if (json.get("viewMode") != null) {
            String vType = json.get("viewMode").getAsString();
            setViewMode("Extended View".equals(vType) ? ViewMode.EXTENDED : ViewMode.STANDARD);
        } else {
            setViewMode(ViewMode.STANDARD);
        }


        // The key must be present and equal to the integer 1; a missing key or 0 leads to the
        // static-list branch.
        boolean useOptionsDataSource = json.get("useOptionsDataSource") != null
                && json.get("useOptionsDataSource").getAsInt() == 1;
        if (useOptionsDataSource) {
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);
            ChoiceFromDBOptions newDbOptions = new ChoiceFromDBOptions();

            // In data-source mode the keys optionDataSourceId and bindingFieldId are required,
            // since json.get returns null for a missing key. The id must be set first, because the
            // condition parsing below looks the data source up by it.
            newDbOptions.setDataSourceId(json.get("optionDataSourceId").getAsInt());
            newDbOptions.setFieldId(json.get("bindingFieldId").getAsString());
            if (json.get("multiChoiceParentControl") != null) {
                newDbOptions.setParentMultipleInputId(json.get("multiChoiceParentControl").getAsString());
            }
            JsonObject serverSearchConditions = null;
            if(json.has("listSearchOptions")){
                serverSearchConditions = json.get("listSearchOptions").getAsJsonObject();
            }

            if (serverSearchConditions != null && !serverSearchConditions.isJsonNull()) {
                // Both parsers receive the data source found in config for the id set above, so
                // conditions are resolved against that source's fields.
                newDbOptions.setServerSearchOptions(ParsingUtils.parseServerConditions(serverSearchConditions, config.getDataSourceById(newDbOptions.getDataSourceId())));
                newDbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(serverSearchConditions, config.getDataSourceById(newDbOptions.getDataSourceId()));
            }

            // Only the serverSortOptions part of the parsed sort result is kept.
            newDbOptions.setSortOptions(ParsingUtils.parseServerSortConditions(json.get("listSortOptions")).serverSortOptions);

            // The new options object is stored only after it is fully built, so dbOptions is never
            // left half-filled.
            setDbOptions(newDbOptions);
        } else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);

            // Static mode needs both allowAddOptions and options keys; only the string "1" enables
            // adding options.
            setAllowAddOptions("1".equals(json.get("allowAddOptions").getAsString()));
            JsonArray optionsArray = json.get("options").getAsJsonArray();
            // A fresh set replaces any options held before, rather than adding to them.
            Set<String> options = new LinkedHashSet<String>();
            for (JsonElement element : optionsArray) {
                options.add(element.getAsString());
            }
            setOptions(options);
        }

        JsonElement delimiterElement = json.get("delimiter");
        // Applies to both list sources; setDelimiter then adds a trailing space, so a missing key
        // yields ", ".
        setDelimiter(delimiterElement != null ? delimiterElement.getAsString() : ", ");

        // This reparses requestParams from listSearchOptions onto the stored dbOptions, so it must
        // run after setDbOptions. When the key exists, the search options were already created in
        // the branch above.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE) {
            if (json.has("listSearchOptions")) {
                JsonObject serverSearchConditions = json.get("listSearchOptions").getAsJsonObject();
                dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(serverSearchConditions, config.getDataSourceById(dbOptions.getDataSourceId()));
            }
        }

        // Without the key, instructions keeps its earlier value, which is null on a new instance.
        if (json.has("instructions")) {
            instructions = Instructions.fromJson(json.getAsJsonObject("instructions"));
        }

        JsonElement defaultValueElement = json.get("default");
        if (defaultValueElement != null) {
            defaultValue = defaultValueElement.getAsString();
        }
        
        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }
        this.setPaymentFieldType(PaymentField.parseFromJson(json));
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Adds one trailing space unless the text is empty or already ends in a space: "," becomes ",
     * ", " | " is unchanged and "" stays "". The argument must not be null.
     */
    public void setDelimiter(String delimiter) {
        if (delimiter.length() > 0 && !delimiter.endsWith(" ")) {
            delimiter += " ";
        }
        this.delimiter = delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Assumes dbOptions holds search options, which is true after a data-source list with
     * listSearchOptions was parsed.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values, String searchTerm) {
        getDbOptions().getServerSearchOptions().setSearchFilterValues(values, searchTerm);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String searchTerm) {
        return getDbOptions().getServerSearchOptions().getSearchFilterValues(searchTerm);
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    /**
     * Returns false when dbOptions is null; otherwise the search conditions decide.
     */
    @Override
    public boolean isFilterReady(String searchTerm) {
        return dbOptions != null && dbOptions.getServerSearchOptions().isFilterReady(searchTerm);
    }

    @Override
    public void clearFilterValues() {
        // Does nothing when there is no options object or no search conditions to clear.
        if (getDbOptions() == null || getDbOptions().getServerSearchOptions() == null) {
            return;
        }

        getDbOptions().getServerSearchOptions().clearValues();
    }

    /**
     * Returns the same conditions object that the filter methods read and write.
     */
    public ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }
    
    public void setPaymentFieldType(String paymentFieldType){
        this.paymentFieldType = paymentFieldType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
}
