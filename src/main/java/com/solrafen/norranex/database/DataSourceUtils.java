/*
 * Converts data-source rows into typed SValue objects, maps those values onto form controls, and
 * flattens form values back into field-to-string maps for saving. Incoming rows pass through
 * fillDataSourceItem: it records each raw string, routes the four system fields to item
 * properties, and builds a value for every other field with createSValueForField, chosen by the
 * field's type name. getSValues then groups data mappings by control id and builds one composite
 * value per control, looking up each mapped field's type in the global Config.
 * getDatasourceValues, the table-selection, PDF-form and custom-command methods run the other way,
 * from form values to string maps. Smaller helpers cover OAuth logout, closing a geotracking
 * session, listing local sources to sync, and turning string keys into ints.
 */
package com.solrafen.norranex.database;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.LogoutOAuthCommand;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SPdfDocumentValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.solrafen.norranex.values.SVideoValue;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public final class DataSourceUtils {

    /**
     * Negative error codes, one distinct value each: -1 to -6, plus -100 for a custom error. The
     * fields are public and not final, so any assignment to them changes the value every reader
     * sees.
     */
    public static int ERROR_CUSTOM = -100;
    public static int ERROR_DATASOURCE = -1;
    public static int ERROR_USER_TOKEN_EXPIRED = -2;
    public static int ERROR_RESPONSE_ERROR = -3;
    public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
    public static int ERROR_RESPONSE_PARSING_ERROR = -5;
    public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;

    /**
     * Collects every configured data source whose web settings have an oAuth mode of exactly
     * "user" (a case-sensitive match). Sources with no web settings are skipped. Both
     * hasDataSourceWithOAuth and logoutFromOAuthDataSources are built on this list.
     */
    private static List<DataSource> getDataSourceWithOAuth() {
        ArrayList<DataSource> dataSources = new ArrayList<>();
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            // With no loaded config there is nothing to scan, so the immutable empty list is
            // returned instead of the mutable ArrayList.
            return Collections.emptyList();
        }
        for (DataSource ds : config.getDataSources().values()) {
            if (ds.getWebSettings() != null
                    && "user".equals(ds.getWebSettings().getoAuthMode())) {
                dataSources.add(ds);
            }
        }
        return dataSources;
    }

    /**
     * Reads the value bound to a control from a data-source item. It resolves the control's
     * FieldId, honours a "don't use" marker for the item's data source, and fetches the value by
     * the resolved id. A control with no FieldId gives null. So do a null item and a missing
     * field, because getValueFromDSByFiledId returns null for both.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem item, Control norranexButton) {
        FieldId fieldId = getDatasourceFieldIdForButton(norranexButton);
        if (fieldId == null) {
            return null;
        }
        Integer dsId = item != null ? item.getDataSourceId() : null;
        if (fieldId.isDontUse(dsId)) {
            return null;
        }
        // If the item has a data source id, getId(dsId) picks the id for that source. Otherwise
        // the no-argument getId is used, which is also the path taken for a null item.
        SValue value = getValueFromDSByFiledId(item, dsId != null ? fieldId.getId(dsId) : fieldId.getId());
        // The yes and no labels come from the BooleanInput control, not from the data source. They
        // are set on the returned clone so it displays with that control's wording.
        if (value != null && value instanceof SBooleanValue && norranexButton instanceof BooleanInput) {
            BooleanInput booleanInput = (BooleanInput) norranexButton;
            SBooleanValue sBooleanValue = (SBooleanValue) value;
            sBooleanValue.setYesValue(booleanInput.getYesValue());
            sBooleanValue.setNoValue(booleanInput.getNoValue());
        }
        return value;
    }

    /**
     * Returns null for a blank field id, a null item, or a field the item lacks; the last case is
     * logged at info level. A found value is returned through clone, with a new guid passed as the
     * clone's id argument, rather than as the map entry itself.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem item, String fieldId) {
        SValue value = null;
        if (StringUtils.isNotBlank(fieldId) && item != null) {
            value = item.getValues().get(fieldId);
            if (value != null) {
                value = value.clone(Utils.guid());
            } else {
                Timber.i("Field not found: " + fieldId + ". DatasourceId = " + item.getDataSourceId());
            }
        }
        return value;
    }

    /**
     * Runs a synchronous select on the linked data source, with the given item set as the parent
     * of the query. Any exception from the select is logged and null is returned, so callers must
     * handle a null result.
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(int linkedDataSourceId, DatasourceItem datasourceItem, final NewNorranexRequestor requestor) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(linkedDataSourceId);
        query.setParentDataSourceItem(datasourceItem);
        DataSourceSelectResult result = null;
        try {
            result = DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * Only controls that implement HasFieldId carry a FieldId. Any other control, and a null
     * control (instanceof is false for null), gives null.
     */
    public static FieldId getDatasourceFieldIdForButton(Control norranexButton) {
        if (norranexButton instanceof HasFieldId) {
            return ((HasFieldId) norranexButton).getFieldId();
        }
        return null;
    }

    /**
     * Creates {@code SValue} instance for specified field.
     *
     * @param fieldType  field type name, e.g. "text" or "datetime".
     * @param fieldName  field name, used for logging.
     * @param fieldValue raw field value.
     * @return created {@code SValue} or null when 'fieldType' is not supported
     */
    public static SValue createSValueForField(String fieldType, String fieldName, String fieldValue) {
        // fieldType must be non-null, because a switch on a null String throws
        // NullPointerException. The type names come from the data source's field definitions or
        // from an aggregate function.
        SValue value;
        switch (fieldType) {
            case "text":
            case "address":
                // "address" fields hold plain text, so they share the text creator and become a
                // base SValue.
                value = createSValueForTextField(fieldValue);
                break;
            case "numeric":
                // Unlike the other creators, the numeric one never sets the empty flag. It stores
                // the text as given, blank or null included.
                value = createSValueForNumericField(fieldValue);
                break;
            case "image":
                value = createSValueForImageField(fieldValue);
                break;
            case "photoset":
                value = createSPhotoSetValueForPhotoSetField(fieldValue);
                break;
            case "audio":
                value = createSValueForAudioField(fieldValue);
                break;
            case "video":
                value = createSValueForVideoField(fieldValue);
                break;
            case "location":
                value = createSValueForLocationField(fieldValue);
                break;
            case "boolean":
                value = createSValueForBooleanField(fieldValue);
                break;
            case "date":
            case "time":
            case "fulltime":
            case "datetime":
                // The four date and time types share one creator. fieldType is passed on so that
                // both the parse pattern and the stored DataType match the field.
                value = createSValueForAllDateTimeField(fieldValue, fieldType);
                break;
            default:
                value = null;
                Timber.e("Unimplemented type: " + fieldType + " for FieldName: " + fieldName);
        }
        return value;
    }

    /**
     * Blank input, meaning null, "" or whitespace only such as "  ", marks the value empty and
     * leaves its text unset. Any other input is stored unchanged, without trimming.
     */
    private static SValue createSValueForTextField(String fieldValue) {
        SValue value = new SValue();
        boolean isNotEmpty = StringUtils.isNotBlank(fieldValue);
        value.setEmpty(!isNotEmpty);
        if (isNotEmpty) {
            value.setTextValue(fieldValue);
        }
        return value;
    }

    private static SValue createSValueForNumericField(String fieldValue) {
        SNumericValue value = new SNumericValue();
        value.setTextValue(fieldValue);
        return value;
    }

    /**
     * Image, audio and video fields follow the same pattern: the path is set only for non-blank
     * input, and the empty flag is set in every case.
     */
    private static SValue createSValueForImageField(String fieldValue) {
        SImageValue value = new SImageValue();
        boolean isNotEmpty = StringUtils.isNotBlank(fieldValue);
        value.setEmpty(!isNotEmpty);
        if (isNotEmpty) value.setPath(fieldValue);
        return value;
    }

    private static SValue createSValueForAudioField(String fieldValue) {
        SAudioValue value = new SAudioValue();
        boolean isNotEmpty = StringUtils.isNotBlank(fieldValue);
        value.setEmpty(!isNotEmpty);
        if (isNotEmpty) value.setPath(fieldValue);
        return value;
    }

    private static SValue createSValueForVideoField(String fieldValue) {
        SVideoValue value = new SVideoValue();
        boolean isNotEmpty = StringUtils.isNotBlank(fieldValue);
        value.setEmpty(!isNotEmpty);
        if (isNotEmpty) value.setPath(fieldValue);
        return value;
    }

    /**
     * Accepts coordinates in two shapes. "lat,lon" splits into 2 parts that are parsed with
     * Double.parseDouble; for example "52.1, 4.3" gives 52.1 and 4.3, since surrounding spaces are
     * allowed. In the 4-part shape, each coordinate was written with a comma as the decimal
     * separator.
     */
    private static SValue createSValueForLocationField(String fieldValue) {
        SLocationValue value = null;
        if (StringUtils.isNotBlank(fieldValue) ) {
            try {
                value = new SLocationValue();
                String[] location = fieldValue.split(",");
                // Any other part count, for example 3, sets no coordinates, but the value is still
                // marked non-empty below.
                if (location.length == 2){
                    value.setLatitude(Double.parseDouble(location[0]));
                    value.setLongitude(Double.parseDouble(location[1]));
                } else if (location.length == 4) {
                    DecimalFormat decimalFormat = new DecimalFormat();
                    DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
                    char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
                    // Rejoins parts 0 and 1 with the default locale's decimal separator and parses
                    // the result with a default-locale DecimalFormat. For example "52,1,4,3"
                    // becomes "52<sep>1" and "4<sep>3", which read as 52.1 and 4.3 whatever the
                    // separator is.
                    value.setLatitude(decimalFormat.parse(location[0].concat(String.valueOf(decimalSeparator)).concat(location[1]).trim()).doubleValue());
                    value.setLongitude(decimalFormat.parse(location[2].concat(String.valueOf(decimalSeparator)).concat(location[3]).trim()).doubleValue());
                }
                value.setEmpty(false);
            } catch (Exception e) {
                // A NumberFormatException or ParseException lands here. The half-filled value is
                // then discarded, and the caller gets an empty location.
                Timber.e(e);
                value = null;
            }
        }
        // Blank input and parse failures both end as SLocationValue.createEmpty(), so the method
        // never returns null.
        return value == null ? SLocationValue.createEmpty() : value;
    }

    private static SValue createSValueForBooleanField(String fieldValue) {
        SBooleanValue value = new SBooleanValue();
        boolean isNotEmpty = StringUtils.isNotBlank(fieldValue);
        value.setEmpty(!isNotEmpty);
        if (isNotEmpty) value.setTextValue(fieldValue);
        return value;
    }

    /**
     * The value starts empty, with its format already set from the field type. Only a successful
     * parse stores a Calendar and clears the empty flag. The Calendar uses the default time zone
     * and holds the instant parsed from the UTC string.
     */
    private static SValue createSValueForAllDateTimeField(String fieldValue, String fieldType) {
        DataType dateType = DateTimeUtils.convertDataFieldTypeToDateType(fieldType);
        SCalendarValue calendarValue = new SCalendarValue();
        calendarValue.setFormat(dateType);
        calendarValue.setEmpty(true);
        if(StringUtils.isNotBlank(fieldValue)) {
            try {
                Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
                Calendar instance = Calendar.getInstance();
                instance.setTime(date);
                calendarValue.setCalendar(instance);
                calendarValue.setEmpty(false);
            } catch (ParseException e) {
                // An unparsable date is logged, and the value stays empty but keeps its format.
                Timber.e(e);
            }
        }
        return calendarValue;
    }

    /**
     * A value starting with "htt" is taken as one photo URL. Any other non-blank value is parsed
     * as a JSON array of PhotoItem. Gson exceptions from malformed JSON are not caught here. Blank
     * input leaves the photo set's data as constructed.
     */
    public static SPhotoSetValue createSPhotoSetValueForPhotoSetField(String fieldValue) {
        SPhotoSetValue value = new SPhotoSetValue();
        if (StringUtils.isNotBlank(fieldValue)) {
            List<SPhotoSetValue.PhotoItem> data;
            if (fieldValue.startsWith("htt") || fieldValue.startsWith("http")) {
                // a plain URL holds a single photo
                SPhotoSetValue.PhotoItem item = new SPhotoSetValue.PhotoItem();
                item.setUrl(fieldValue);
                data = new ArrayList<>();
                data.add(item);
            } else {
                // An anonymous TypeToken subclass keeps the generic element type, which erasure
                // would otherwise lose. Without it Gson could not build PhotoItem objects for the
                // list.
                Type type = new TypeToken<ArrayList<SPhotoSetValue.PhotoItem>>() {
                }.getType();
                data = new Gson().fromJson(fieldValue, type);
            }
            value.setData(data);
        }
        return value;
    }

    public static SValue getSValueForField(DataSource dataSource, String fieldName, String fieldValue) {
        SValue value = null;
        // A field named "result" is treated as text without looking at the data source. It is
        // always marked non-empty, even when fieldValue is null.
        if ("result".equals(fieldName)) {
            value = SValue.createEmpty();
            value.setTextValue(fieldValue);
            value.setEmpty(false);
        } else {
            // Any other name must exist in the data source's fields; an unknown name gives null.
            // dataSource must be non-null on this path.
            DataField dataField = dataSource.getFieldById(fieldName);
            if(dataField != null) {
                value = createSValueForField(dataField.getFieldType(), fieldName, fieldValue);
            }
        }
        return value;
    }

    /**
     * Stores an aggregate result under its function's name. The type comes from the aggregate
     * function's own view of the data source, not from a data field. Nothing is stored when
     * aggregates is null, when the name has no function, or when the function reports no type. An
     * existing entry under the same name is replaced.
     */
    public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem item, Aggregates aggregates, String fieldName, String fieldValue) {
        if (aggregates != null && aggregates.getAggregateFunctions().containsKey(fieldName)) {
            AggregateFunction aggregateFunction = aggregates.getAggregateFunctions().get(fieldName);
            String fieldType = aggregateFunction.getFieldType(dataSource);
            if(fieldType == null) {
                return;
            }
            SValue value = createSValueForField(fieldType, fieldName, fieldValue);
            item.getValues().put(fieldName, value);
        }
    }

    /**
     * Fills one field of a row. The four system fields (user id, primary key, last update, deleted
     * flag) go to item properties and are left out of the typed values map. Every other field gets
     * a typed value. Every pair with a non-null name and value is also kept as its raw string.
     */
    public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item, String fieldName, String fieldValue) {
        boolean possibleIsSystemField = false;
        if ("norranex_userid".equals(fieldName)) {
            item.setNorranexUserId(makeUserId(fieldValue));
            possibleIsSystemField = true;
        } else if ("norranex_primary_key".equals(fieldName)) {
            item.setNorranexPrimaryKey(fieldValue);
            possibleIsSystemField = true;
        } else if ("norranex_last_update".equals(fieldName)) {
            try {
                // The pattern has no zone, so the text is read in the default time zone. Locale.US
                // keeps digit parsing independent of the device locale. A bad or null value is
                // logged, and the last-update date is left unchanged.
                item.setNorranexLastUpdate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(fieldValue));
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            possibleIsSystemField = true;
        } else if ("norranex_is_deleted".equals(fieldName)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; null and every
            // other text give false.
            item.setNorranexIsDeleted(Boolean.parseBoolean(fieldValue));
            possibleIsSystemField = true;
        }
        // Raw values are recorded for system fields as well, so they stay available as sent.
        if(fieldName != null && fieldValue != null) {
            item.getRawValues().put(fieldName, fieldValue);
        }
        if (!possibleIsSystemField) {
            SValue value = getSValueForField(dataSource, fieldName, fieldValue);
            // The typed value can be null, for an unknown field or an unsupported type, and it is
            // still put under fieldName. A later get therefore returns null even though
            // containsKey is true.
            item.getValues().put(fieldName, value);
        }
    }

    /**
     * The user id may arrive as a JSON array of ids. In that case the first non-empty element is
     * returned, so ["", "42"] gives "42". A JSON value that is not an array, or an array whose
     * elements are all empty, returns the input string unchanged. Null input returns null.
     */
    private static String makeUserId(String fieldValue) {
        if (fieldValue == null) return fieldValue;
        JsonElement element = new JsonParser().parse(fieldValue);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            String retrievedId = "";
            for (int i = 0; i < array.size(); i++) {
                retrievedId = array.get(i).getAsString();
                if (!retrievedId.isEmpty()) return retrievedId;
            }
        }
        return fieldValue;
    }

    /**
     * Builds a query for every child row of the given parent. Start 0 with a page size of
     * Integer.MAX_VALUE asks for all children in a single page.
     */
    public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem datasourceItem, int childDataSourceId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(childDataSourceId);
        query.setPageSize(Integer.MAX_VALUE);
        query.setStart(0);
        query.setParentDataSourceItem(datasourceItem);
        return query;
    }

    /**
     * Builds form values from a data-source row. Mappings are grouped by control id, one SValue is
     * built per control from all of its mapped fields, and null results are dropped. With no
     * loaded config the immutable empty list is returned.
     */
    public static List<SValue> getSValues(int datasourceId, List<? extends DataMapping> dataMapping, Map<String, SValue> valueMap) {
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        List<SValue> result = new ArrayList<>();
        // ArrayListMultimap keeps the mapped field ids of each control in mapping order,
        // duplicates included. For example, control "c1" mapped to "lat" and to "addr" gets the
        // list [lat, addr], and one location value is built from both.
        Multimap<String, String> controlToMappedFields = ArrayListMultimap.create();
        for (DataMapping mapping : dataMapping) {
            controlToMappedFields.put(mapping.getInputFieldId(), mapping.getFieldId());
        }
        // The multimap's keys are held in a hash map, so the returned list follows hash order of
        // the control ids, not the order of the mappings.
        for (String controlId : controlToMappedFields.keySet()) {
            Collection<String> mappedFields = controlToMappedFields.get(controlId);
            SValue sValue = null;
            Control control = config.getControlById(controlId);

            // Composite controls combine several mapped fields into one value. The helpers below
            // tell the fields apart by their data-source type, not by their position in the
            // mapping.
            if (control instanceof LocationInput) {
                sValue = getsLocationValue(datasourceId, controlId, mappedFields, valueMap);
            } else if (control instanceof VideoInput) {
                sValue = getVideoValue(datasourceId, controlId, mappedFields, valueMap);
            } else if (control instanceof CodeInput) {
                sValue = getCodeValue(datasourceId, controlId, mappedFields, valueMap);
            } else if (control instanceof MultipleChoiceList) {
                sValue = getMultipleChoiceValue((MultipleChoiceList) control, mappedFields, valueMap);
            } else if (control instanceof DocumentUploadInput) {
                sValue = getDocumentUploadInputValue(datasourceId, (DocumentUploadInput) control, mappedFields, valueMap);
            } else if (control instanceof MultiplePhotoInput) {
                sValue = getMultiplePhotoInputValue(datasourceId, (MultiplePhotoInput) control, mappedFields, valueMap);
            } else if (control instanceof BooleanInput) {
                sValue = getBooleanInputValue(datasourceId, (BooleanInput) control, mappedFields, valueMap);
            } else {
                // Simple controls, including ids that match no control, take a clone of the mapped
                // value under the control's id. With several mapped fields, the last one that has
                // a value wins.
                for (String mappedFieldId : mappedFields) {
                    SValue rawValue = valueMap.get(mappedFieldId);
                    if (rawValue != null) {
                        sValue = rawValue.clone(controlId);
                    }
                }
            }
            if (sValue != null) {
                result.add(sValue);
            }
        }
        return result;
    }

    /**
     * Rebuilds an uploaded-document value from two fields: a "text" field gives the document path,
     * an "image" field gives the preview path. Fields of any other type, or of unknown type (""),
     * are ignored, and missing fields are logged. The value counts as empty whenever the path is
     * blank, whatever the preview holds.
     */
    private static SValue getDocumentUploadInputValue(int datasourceId, DocumentUploadInput control, Collection<String> mappedFields,
                                                      Map<String, SValue> valueMap) {
        SPdfDocumentValue sPdfDocumentValue = SPdfDocumentValue.createEmpty();
        sPdfDocumentValue.setControlId(control.getControlId());
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "text":
                        sPdfDocumentValue.setPath(value.getTextValue());
                        break;
                    case "image":
                        sPdfDocumentValue.setPreviewPath(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for DocumentUpload field = <" + mappedFieldId + ">");
            }
        }
        sPdfDocumentValue.setEmpty(StringUtils.isBlank(sPdfDocumentValue.getPath()));
        return sPdfDocumentValue;
    }

    /**
     * Adds list items from each mapped field to the list value the factory made for the control.
     * For MULTIPLE selection the text is split on commas, trimmed, and stripped of empty pieces,
     * so "a, b,,c" gives [a, b, c]. Otherwise the whole text is added as a single item.
     */
    private static SValue getMultipleChoiceValue(MultipleChoiceList multipleChoiceControl,
                                                 Collection<String> mappedFields,
                                                 Map<String, SValue> valueMap) {
        SListValue sListValue = SValueFactory.getSListValue(multipleChoiceControl);
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                SValue next = valueMap.get(mappedFieldId);
                List<String> items = new ArrayList<>();
                String textValue = next.getTextValue();
                if (MultipleChoiceList.SelectionType.MULTIPLE.equals(multipleChoiceControl
                        .getSelectionType())) {
                    items = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(textValue));
                }
                else {
                    items.add(textValue);
                }
                sListValue.getData().addAll(items);
            } else {
                Timber.e("Datasource item has no value for MultipleChoice field = <" + mappedFieldId + ">");
            }
        }
        return sListValue;
    }

    /**
     * Reads a document value from an item, using the control's URL and image field ids for the
     * item's data source. A null item gives null. The item's Integer data source id is unboxed
     * into an int parameter, so it must be non-null.
     */
    public static SValue getDocumentValueFromDataSource(DocumentUploadInput control, DatasourceItem datasourceItem) {
        if(datasourceItem != null) {
            Integer dataSourceId = datasourceItem.getDataSourceId();
            return getDocumentUploadInputValue(dataSourceId, control,
                    Arrays.asList(control.getUrlFieldId().getId(dataSourceId),
                            control.getImageFieldId().getId(dataSourceId)), datasourceItem.getValues());
        }
        return null;
    }
    
    /**
     * The code image field is listed before the code data field. The two are told apart by type in
     * getCodeValue, so this order does not affect the result.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput control, DatasourceItem datasourceItem) {
        if(datasourceItem != null) {
            List<String> mappedFields = new ArrayList<>();
            mappedFields.add(control.getCodeImageFieldId().getId(datasourceItem.getDataSourceId()));
            mappedFields.add(control.getCodeDataFieldId().getId(datasourceItem.getDataSourceId()));
            return getCodeValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
        }
        return null;
    }

    /**
     * The media field id is resolved per data source. The thumbnail id is a plain string and is
     * used as it stands.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoInput control, DatasourceItem datasourceItem) {
        if(datasourceItem != null) {
            List<String> mappedFields = new ArrayList<>();
            mappedFields.add(control.getFieldId().getId(datasourceItem.getDataSourceId()));
            mappedFields.add(control.getThumbnailFieldId());
            return getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
        }
        return null;
    }

    /**
     * Only non-blank field ids are mapped. With neither set, the result is a video value that
     * carries only the control id.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer control, DatasourceItem datasourceItem) {
        if(datasourceItem != null) {
            List<String> mappedFields = new ArrayList<>();
            if(StringUtils.isNotBlank(control.getMediaFieldId())) {
                mappedFields.add(control.getMediaFieldId());
            }
            if(StringUtils.isNotBlank(control.getThumbnailFieldId())) {
                mappedFields.add(control.getThumbnailFieldId());
            }
            return getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
        }
        return null;
    }

    /**
     * A "video" field supplies the path and the empty flag; an "image" field supplies the
     * thumbnail. If no video field has a value, the empty flag stays at the new SVideoValue's
     * default.
     */
    private static SVideoValue getVideoValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> valueMap) {
        SVideoValue videoValue = new SVideoValue();
        videoValue.setControlId(controlId);
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "video":
                        videoValue.setPath(((SVideoValue) value).getPath());
                        videoValue.setEmpty(value.isEmpty());
                        break;
                    case "image":
                        videoValue.setThumbnail(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Video field = <" + mappedFieldId + ">");
            }
        }
        return videoValue;
    }

    /**
     * A "text" field supplies the code's text, an "image" field its image path, and fields of
     * other types are ignored. With several fields of one type, the last one read wins.
     */
    private static SCodeValue getCodeValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> valueMap) {
        SCodeValue code = new SCodeValue();
        code.setControlId(controlId);
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "text":
                        code.setTextValue(value.getTextValue());
                        break;
                    case "image":
                        code.setPath(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Code field = <" + mappedFieldId + ">");
            }
        }
        return code;
    }

    /**
     * A "location" field supplies the coordinates, an "address" field the description, and an
     * "image" field the map image path. Missing fields are logged and skipped.
     */
    private static SLocationValue getsLocationValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> valueMap) {
        SLocationValue locationValue = new SLocationValue();
        locationValue.setControlId(controlId);
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)){
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "location":
                        SLocationValue sLocationValue = (SLocationValue) value;
                        locationValue.setLatitude(sLocationValue.getLatitude());
                        locationValue.setLongitude(sLocationValue.getLongitude());
                        break;
                    case "address":
                        locationValue.setDescription(value.getTextValue());
                        break;
                    case "image":
                        locationValue.setPath(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Location field = <" + mappedFieldId + ">");
            }
        }
        // Fallbacks run once, after every mapped field has been read, and only when at least one
        // mapped field had a value.
        boolean hasMappedValue = !Collections.disjoint(mappedFields, valueMap.keySet());
        // So when only a location field is mapped, both the map image URL and the address are
        // derived from its coordinates, through LocationUtils.
        if (hasMappedValue && StringUtils.isEmpty(locationValue.getPath())) {
            locationValue.setPath(LocationUtils.getMapImageUrlDefaultSize(locationValue.getLatitude(), locationValue.getLongitude()));
        }
        if (hasMappedValue && StringUtils.isEmpty(locationValue.getDescription())) {
            locationValue.setDescription(LocationUtils.getAddressStringByLocation(locationValue.getLatitude(), locationValue.getLongitude()));
        }
        return locationValue;
    }

    /**
     * Only a "photoset" field contributes; its photo list becomes the value's data. Unlike the
     * other composite builders, this one skips missing fields without logging them.
     */
    private static SValue getMultiplePhotoInputValue(int datasourceId, MultiplePhotoInput control, Collection<String> mappedFields,
                                                     Map<String, SValue> valueMap) {
        SPhotoSetValue photoSetValue = new SPhotoSetValue();
        photoSetValue.setControlId(control.getControlId());
        for (String mappedFieldId: mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "photoset":
                        photoSetValue.setData(((SPhotoSetValue) value).getData());
                        break;
                }
            }
        }
        return photoSetValue;
    }

    /**
     * Returns null when no boolean-typed mapped field has a value, and getSValues then drops the
     * control. Otherwise the boolean is cloned under the control id and given the control's yes
     * and no labels; the last boolean field read wins.
     */
    private static SValue getBooleanInputValue(int datasourceId, BooleanInput control, Collection<String> mappedFields,
                                               Map<String, SValue> valueMap) {
        SBooleanValue booleanValue = null;
        for (String mappedFieldId : mappedFields) {
            if (valueMap.containsKey(mappedFieldId)) {
                String fieldType = getDataTypeOfMappedField(datasourceId, mappedFieldId);
                SValue value = valueMap.get(mappedFieldId);
                switch (fieldType) {
                    case "boolean":
                        booleanValue = ((SBooleanValue) value).clone(control.getControlId());
                        booleanValue.setYesValue(control.getYesValue());
                        booleanValue.setNoValue(control.getNoValue());
                        break;
                }
            }
        }
        return booleanValue;
    }

    /**
     * Looks up a mapped field's type in the loaded config, so the config must be present. An
     * unknown data source or field gives "". The callers' switch statements match no case for "",
     * so such a field is ignored.
     */
    private static String getDataTypeOfMappedField(int datasourceId, String mappedFieldId) {
        Config config = NorranexApplication.getConfig();
        DataSource dataSourceById = config.getDataSourceById(datasourceId);
        if (dataSourceById != null) {
            DataField dataField = dataSourceById.getFields().get(mappedFieldId);
            if (dataField != null) {
                return dataField.getFieldType();
            }
        }
        return "";
    }

    /**
     * Turns form values into a map from data-source field id to string, ready to save. Each
     * control type writes its own set of fields, and fields marked "don't use" for this data
     * source are skipped. When two values write the same field id, the later one replaces the
     * earlier, as HashMap.put does.
     */
    public static Map<String, String> getDatasourceValues(Config config, int dataSourceId, Collection<SValue> formValues) {
        Map<String, String> data = new HashMap<>();
        try {
            for (SValue value : formValues) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof AdvancedLabel || control instanceof Label) {
                    // Labels only display text, so they never produce data.
                    continue;
                }
                if (control instanceof LocationInput) {
                    SLocationValue location = (SLocationValue) value;
                    LocationInput locationInput = (LocationInput) control;

                    FieldId locationFieldId = locationInput.getLocationFieldId();
                    if (!locationFieldId.isDontUse(dataSourceId)) {
                        // The location is written through its toString form, the address as its
                        // description, and a null map image path as "".
                        data.put(locationFieldId.getId(dataSourceId), location.toString());
                    }
                    FieldId addressFieldId = locationInput.getAddressFieldId();
                    if (!addressFieldId.isDontUse(dataSourceId)) {
                        data.put(addressFieldId.getId(dataSourceId), location.getDescription());
                    }
                    FieldId mapImageFieldId = locationInput.getMapImageFieldId();
                    if (!mapImageFieldId.isDontUse(dataSourceId)) {
                        data.put(mapImageFieldId.getId(dataSourceId), location.getPath() != null ? location.getPath() : "");
                    }
                } else if (control instanceof CodeInput && value instanceof SCodeValue) {
                    CodeInput codeInput = (CodeInput) control;
                    SCodeValue sCodeValue = (SCodeValue) value;

                    FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
                    if (!codeImageFieldId.isDontUse(dataSourceId)) {
                        data.put(codeImageFieldId.getId(dataSourceId), sCodeValue.getPath() != null ? sCodeValue.getPath() : "");
                    }
                    FieldId codeDataFieldId = codeInput.getCodeDataFieldId();
                    if (!codeDataFieldId.isDontUse(dataSourceId)) {
                        data.put(codeDataFieldId.getId(dataSourceId), sCodeValue.getTextValue());
                    }
                } else if (control instanceof VideoInput && value instanceof SVideoValue) {
                    VideoInput videoInput = (VideoInput) control;
                    SVideoValue sVideoValue = (SVideoValue) value;

                    FieldId videoFieldId = videoInput.getFieldId();
                    if (!videoFieldId.isDontUse(dataSourceId)) {
                        data.put(videoFieldId.getId(dataSourceId), sVideoValue.getPath() != null ? sVideoValue.getPath() : "");
                    }
                    String thumbnailFieldId = videoInput.getThumbnailFieldId();
                    // The thumbnail id is a plain string, not a FieldId, so the "_dontuse_" marker
                    // has to be compared literally here.
                    if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals("_dontuse_")) {
                        data.put(thumbnailFieldId, sVideoValue.getThumbnail() != null ? sVideoValue.getThumbnail() : "");
                    }
                } else if (control instanceof DatetimeInput && value instanceof SCalendarValue) {
                    DatetimeInput dateTimeInput = (DatetimeInput) control;
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    FieldId datetimeFieldId = dateTimeInput.getFieldId();
                    if (!datetimeFieldId.isDontUse(dataSourceId)) {
                        Calendar calendar = sCalendarValue.getCalendar();
                        String id = datetimeFieldId.getId(dataSourceId);
                        // Empty date values, and values with no calendar, are written as "" so the
                        // stored field is cleared. Other values are formatted to UTC with the
                        // value's own format.
                        if (!sCalendarValue.isEmpty() && calendar != null) {
                            data.put(id, DateTimeUtils.formatLocalDateTimeToUTC(sCalendarValue.getFormat(), sCalendarValue.getCalendar().getTime()));
                        } else {
                            data.put(id, "");
                        }
                    }
                } else if (control instanceof CalculatedField &&
                        (DataType.DATETIME.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.DATE.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.TIME.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.FULL_TIME.equals(((CalculatedField) control).getFieldType()))
                        ) {
                    // Calculated date and time fields are formatted with the control's field type,
                    // not the value's format. When there is no calendar nothing is written,
                    // whereas DatetimeInput writes "".
                    CalculatedField calculatedField = (CalculatedField) control;
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    FieldId datetimeFieldId = calculatedField.getFieldId();
                    if (!datetimeFieldId.isDontUse(dataSourceId) && sCalendarValue.getCalendar() != null) {
                        data.put(datetimeFieldId.getId(dataSourceId), DateTimeUtils.formatLocalDateTimeToUTC(
                                calculatedField.getFieldType(), sCalendarValue.getCalendar().getTime()));
                    }
                } else if (control instanceof DocumentUploadInput && value instanceof SDocumentValue) {
                    DocumentUploadInput documentUploadInput = (DocumentUploadInput) control;
                    SDocumentValue sDocumentValue = (SDocumentValue) value;
                    FieldId urlFieldId = documentUploadInput.getUrlFieldId();
                    if (!urlFieldId.isDontUse(dataSourceId)) {
                        data.put(urlFieldId.getId(dataSourceId), sDocumentValue.getPath() != null ? sDocumentValue.getPath() : "");
                    }
                    FieldId imageFieldId = documentUploadInput.getImageFieldId();
                    if (!imageFieldId.isDontUse(dataSourceId)) {
                        data.put(imageFieldId.getId(dataSourceId), sDocumentValue.getPreviewPath() != null ? sDocumentValue.getPreviewPath() : "");
                    }
                } else if (control instanceof MultiplePhotoInput && value instanceof SPhotoSetValue) {
                    MultiplePhotoInput multiplePhotoInput = (MultiplePhotoInput) control;
                    SPhotoSetValue photoSetValue = (SPhotoSetValue) value;
                    FieldId multiplePhotoFieldId = multiplePhotoInput.getFieldId();
                    if (!multiplePhotoFieldId.isDontUse(dataSourceId)) {
                        String id = multiplePhotoFieldId.getId(dataSourceId);
                        String photoSetValueData = "";
                        List<SPhotoSetValue.PhotoItem> photoItems = photoSetValue.getData();
                        // An empty photo list is stored as "". A non-empty list is stored as a
                        // Gson JSON array, the same shape that
                        // createSPhotoSetValueForPhotoSetField reads back.
                        if (!photoItems.isEmpty()) {
                            photoSetValueData = new Gson().toJson(photoItems);
                        }
                        data.put(id, photoSetValueData);
                    }
                } else if (control instanceof HasFieldId) {
                    FieldId fieldId = ((HasFieldId) control).getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        // Other controls that have a field write the value's toString.
                        data.put(fieldId.getId(dataSourceId), value.toString());
                    }
                } else {
                    // Reached for controls without a field id, and for ids that match no control,
                    // since instanceof is false for null.
                    Timber.e("No fieldId " + value.getControlId());
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, for instance a failed cast in one of the branches. The
            // partly filled map is still returned, so any values after the failing one are missing
            // from it.
            Timber.e(e);
        }
        return data;
    }

    /**
     * Maps form values onto a table selection's submit field ids. Each value goes to the first
     * mapping whose input field id equals its control id, in a type-specific form: a location as
     * its string form, an image as its path, a date as UTC text. An exception ends the loop, and
     * the partial map is returned.
     */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> formValues) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            for (SValue value : formValues) {
                for (TableSelectionDataMapping field : control.getFields()) {
                    if (field.getInputFieldId().equals(value.getControlId())) {
                        if (value instanceof SLocationValue) {
                            resultMap.put(field.getSubmitFieldId(), value.toString());
                        } else if (value instanceof SImageValue) {
                            resultMap.put(field.getSubmitFieldId(), ((SImageValue) value).getPath());
                        } else if (value instanceof SCalendarValue) {
                            // A calendar value without a calendar is sent as "".
                            resultMap.put(field.getSubmitFieldId(), ((SCalendarValue) value).getCalendar() == null ? ""
                                    : DateTimeUtils.formatLocalDateTimeToUTC(((SCalendarValue)value).getFormat(), ((SCalendarValue) value).getCalendar().getTime()));
                        } else {
                            resultMap.put(field.getSubmitFieldId(), value.toString());
                        }
                        // The break means each value fills only the first matching mapping, even
                        // when several mappings share the same input field id.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return resultMap;
    }

    /**
     * True when at least one data source uses per-user OAuth, which needs a loaded config.
     */
    public static boolean hasDataSourceWithOAuth() {
        return !getDataSourceWithOAuth().isEmpty();
    }

    /**
     * Sends one synchronous logout command for each per-user OAuth data source, identifying it by
     * this device's id and the current user's id. The data-source cache is cleared only if there
     * was at least one such source.
     */
    public static void logoutFromOAuthDataSources() {
        try {
            List<DataSource> dataSourceWithOAuth = getDataSourceWithOAuth();
            for (DataSource ds : dataSourceWithOAuth) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                String processorUrl = NorranexApplication.getInstance().getProcessorUrl();

                LogoutOAuthCommand command = new LogoutOAuthCommand.Builder<>(processorUrl)
                        .setDatasourceId(ds.getId())
                        .setDeviceId(Utils.getDeviceId())
                        .setUserId(userInfo.getID())
                        .build();

                // A failing command throws into the outer catch. The remaining logouts and the
                // cache clear are then skipped, and the error is logged.
                NorranexApiClient.getInstance().executeSync(command);
            }
            if (!dataSourceWithOAuth.isEmpty()) {
                DataSourceManager.getInstance().clearCache();
            }
        } catch (Exception e) {
            Timber.e(e, "on oAuth logout");
        }
    }

    /**
     * Builds an update that closes one geotracking session: "active" becomes "False", the given
     * start time is written back, and "stopTime" is set to the current time as UTC DATETIME text.
     * The update is limited to rows whose deviceId is this device's id and whose sessionId equals
     * the given session id.
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(int geoDataSourceId, String startTime, String sessionId) {
        UpdateDataQuery updateDataQuery = new UpdateDataQuery();
        updateDataQuery.setDataSourceId(geoDataSourceId);

        HashMap<String, String> newValues = new HashMap<>();
        newValues.put("active", "False");
        newValues.put("startTime", startTime);
        newValues.put("stopTime", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        updateDataQuery.setNewValues(newValues);

        DataField deviceIdField = new DataField();
        deviceIdField.setId("deviceId");
        // The where conditions use DataField objects built on the spot, with only an id set,
        // rather than fields looked up in the config.
        WhereItem whereItemDeviceId = new WhereItem(deviceIdField, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");

        DataField sessionIdField = new DataField();
        sessionIdField.setId("sessionId");
        WhereItem whereItemSessionId = new WhereItem(sessionIdField, AdvancedSearchCondition.EQUALS, sessionId, "AND");

        updateDataQuery.setWhereItems(Arrays.asList(whereItemDeviceId, whereItemSessionId));

        return updateDataQuery;
    }

    /**
     * Converts a filled PDF form into data-source values. For each mapping in use, the first PDF
     * field that the predicate accepts supplies text for the mapped field and for all of its sub
     * fields, converted by each target field's type. Null mappings give an empty map. The form
     * action's data source and every mapped field must exist in the config, since both are
     * dereferenced.
     */
    public static Map<String, String> getDatasourceValuesFromPdfForm(Config config, PdfFormControl pdfFormControl, SPdfFormValue value) {
        Map<String, PdfFormDataMapping> mappings = pdfFormControl.getPdfFormDataMappings();
        int dataSourceId = pdfFormControl.getDataSourceAction().getDataSourceId();
        DataSource dataSource = config.getDataSourceById(dataSourceId);

        final Map<String, String> result = new HashMap<>();
        if(mappings == null ) {
            Timber.w("Mapping from PDF fields to DataSource Fields is NULL ");
            return result;
        }
        for (PdfFormDataMapping mapping : mappings.values()) {
            if(mapping.dontUse() ) {
                continue;
            }

            String inputFieldId = mapping.getInputFieldId();
            String fieldId = mapping.getFieldId();
            final MappedFieldsPredicate predicate = new MappedFieldsPredicate(inputFieldId);
            final Collection<PdfField> matchingPdfFields = Collections2.filter(value.getPdfFormFields(), predicate);
            // Mappings whose PDF field is missing, or not selected in the case of radio buttons,
            // write nothing, so those target fields keep no entry.
            if(matchingPdfFields.isEmpty()) {
                continue;
            }
            // Collections2.filter returns a lazy view, and only its first match is used.
            final PdfField pdfField = matchingPdfFields.iterator().next();
            // the main field plus its sub fields
            List<DataField> dataSourceFields = new ArrayList<>();
            dataSourceFields.add(dataSource.getFieldById(fieldId));
            List<PdfFormDataMapping.SubField> subFields = mapping.getSubFields();
            for(PdfFormDataMapping.SubField subField: subFields ) {
                dataSourceFields.add(dataSource.getFieldById(subField.getDsField()));
            }

            for(DataField dataSourceField : dataSourceFields) {
                // Each target field starts again from the PDF field's raw text, so a conversion
                // done for one field never leaks into the next.
                String data = pdfField.value;
                final String fieldType = dataSourceField.getFieldType();
                switch (fieldType) {
                    case "datetime":
                    case "fulltime":
                    case "time":
                    case "date":
                        // Date and time text is re-formatted to UTC according to the target
                        // field's own type.
                        data = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, data);
                        break;
                    case "boolean":
                        // A checkbox or radio button becomes "true" only when its current value
                        // equals its enable value, and "false" otherwise. pdfField.value must be
                        // non-null here.
                        data = Boolean.toString(pdfField.value.equals(pdfField.enableValue));
                        break;
                    case "image":
                        // Image and location targets prefer the matching entry of
                        // additionalValues, "map_image" or "location", and fall back to the raw
                        // text when it is absent.
                        if (pdfField.additionalValues != null && pdfField.additionalValues.containsKey("map_image")) {
                            data = pdfField.additionalValues.get("map_image");
                        }
                        break;
                    case "location":
                        if (pdfField.additionalValues != null && pdfField.additionalValues.containsKey("location")) {
                            data = pdfField.additionalValues.get("location");
                        } else {
                            data = pdfField.value;
                        }
                        break;
                }
                // Different mappings that target the same data-source field overwrite each other,
                // and the last one processed wins.
                result.put(dataSourceField.getId(), data);
            }
        }

        return result;
    }

    /**
     * Selects the PDF fields that belong to one mapping. The input id "signatureField" matches any
     * field of signature type; any other id must equal the field's name. A radio button matches
     * only when its enable value equals the field's value, which selects the chosen option of a
     * group: of three buttons named "color", only the one whose enableValue equals value passes.
     */
    private static class MappedFieldsPredicate implements Predicate<PdfField> {
        public MappedFieldsPredicate(String inputFieldId) {
            this.inputFieldId = inputFieldId;
        }

        private String inputFieldId;

        @Override
        public boolean apply(PdfField pdfField) {
            boolean result = false;
            String fId = inputFieldId;
            result = "signatureField".equals(fId)
                    ? FieldType.SIGNATURE.equals(pdfField.itemType)
                    : pdfField.name != null && pdfField.name.equals(fId);
            // && binds more tightly than ?:, so a field that failed the first test stays false,
            // and only a matched radio button gets the extra check.
            return result && pdfField.itemType == FieldType.RADIO ?
                    Objects.equal(pdfField.enableValue, pdfField.value): result;
        }
    }

    /**
     * Needs a current user with user info set, since its id is read without a null check.
     */
    public static Map<String, String> getDatasourceValuesWithUserId(Config config, int dataSourceId, Collection<SValue> formValues) {
        Map<String, String> datasourceValues = getDatasourceValues(config, dataSourceId, formValues);
        // The current user's id overrides any "norranex_userid" entry that the form values
        // produced.
        datasourceValues.put("norranex_userid", String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()));
        return datasourceValues;
    }

    /**
     * Builds the parameters of a custom command, keyed by control name rather than by field id.
     * Null values, unknown controls and controls without a name are skipped. When names repeat,
     * the later value overwrites the earlier. With no config the immutable empty map is returned.
     */
    public static Map<String, String> getValuesForCustomCommand(Config config, Collection<SValue> values) {
        if (config == null) {
            return Collections.emptyMap();
        }
        Map<String, String> data = new HashMap<>();
        try {
            for (SValue value : values) {
                if (value == null) {
                    continue;
                }
                Control control = config.getControlById(value.getControlId());
                if(control == null) {
                    continue;
                }
                if (StringUtils.isEmpty(control.getName())) {
                    continue;
                }
                String fieldName = control.getName();
                // The final else replaces this default, so the text value survives only for a
                // calculated date or time field that has no calendar.
                String fieldValue = value.getTextValue();
                if (control instanceof LocationInput) {
                    SLocationValue location = (SLocationValue) value;
                    fieldValue = location.toString();
                } else if (control instanceof CodeInput && value instanceof SCodeValue) {
                    SCodeValue sCodeValue = (SCodeValue) value;
                    fieldValue = sCodeValue.getPath() != null ? sCodeValue.getPath() : "";
                } else if (value instanceof SFileValue) {
                    SFileValue fileValue = (SFileValue) value;
                    fieldValue = fileValue.getPath() != null ? fileValue.getPath() : "";
                } else if (control instanceof DatetimeInput && value instanceof SCalendarValue) {
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    fieldValue = sCalendarValue.getCalendar() != null ?
                            DateTimeUtils.formatLocalDateTimeToUTC(sCalendarValue.getFormat(), sCalendarValue.getCalendar().getTime())
                            : "";
                } else if (control instanceof CalculatedField &&
                        (DataType.DATETIME.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.DATE.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.TIME.equals(((CalculatedField) control).getFieldType()) ||
                                DataType.FULL_TIME.equals(((CalculatedField) control).getFieldType()))
                        ) {
                    CalculatedField calculatedField = (CalculatedField) control;
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    if (sCalendarValue.getCalendar() != null) {
                        fieldValue = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), sCalendarValue.getCalendar().getTime());
                    }
                } else {
                    fieldValue = value.toString();
                }
                data.put(fieldName, fieldValue);
            }
        } catch (Exception e) {
            // As in getDatasourceValues, an exception returns the partial map.
            Timber.e(e);
        }
        return data;
    }

    public static Iterable<DataSource> getLocalDataSourcesNeededToSync(final List<Long> alreadySynchronized) {
        final Config config = NorranexApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        // Returns the local data sources that are set to copy data locally and are not yet in the
        // synchronized list. The id is cast to long so that contains compares Long with Long; an
        // Integer would never equal a Long. The result is a live view over the config's map, so
        // later changes to that map show through.
        return Maps.filterValues(config.getDataSources(),
                dataSource -> dataSource != null &&
                                !dataSource.isRemote() &&
                                dataSource.getCommonSettings().isCopyDataAtLocal() &&
                                !alreadySynchronized.contains((long) dataSource.getId())
        ).values();
    }

    /**
     * Keys that parse as an int hash to their own value, so "42" gives 42 and "-7" gives -7.
     * Anything else, such as "4.2", "3000000000" (out of int range) or null, falls back to the
     * character hash below.
     */
    public static int hashForStringKey(String key) {
        int hash;
        try {
            hash = Integer.parseInt(key);
        } catch (Exception ex) {
            hash = hashCode(key);
        }
        return hash;
    }

    /**
     * Uses the same formula as String.hashCode, h = 31*h + c, with int wrap-around: "ab" gives
     * 31*97 + 98 = 3105. Null and "" both give 0.
     */
    private static int hashCode(String string) {
        int h = 0;
        if (string != null) {
            for (char c : string.toCharArray()) {
                h = 31*h + c;
            }
        }
        return h;
    }
}
