/*
 * Builds a list-style control from a JSON config object and answers the list view's questions
 * about layout, sharing, permissions, searching and sorting. fromJson reads every setting into
 * fields, parsing nested cell and detail controls through ControlParser; most getters only return
 * what it stored. Search and sort state has two sources: server conditions parsed from config, and
 * values set later from outside (advanced search where items, client sort options).
 * assignSearchFilter and getSortOptions choose between them using the server "always apply" flags.
 * isSortable, isSearchable and the simple-search field defaults look the data source up in the
 * application-wide config by the parsed id.
 */
package com.solrafen.norranex.config.controls;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.parsers.ControlParser;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class AdvancedControlBase extends FormInput implements AdvancedControl, AvailableForSubscribers {

    protected static final String TAG = "AdvancedControlBase";

    /**
     * Key into the application config's data sources. Stays 0 when the config omits it; fromJson
     * only logs that case.
     */
    private int dataSourceId;
    /**
     * Null until fromJson finds a listDetailView with pageControls. It then holds either every
     * parsed page control or a single full-screen control.
     */
    private List<Control> detailViewControls;
    /**
     * Null unless the config has a listCellView.
     */
    private List<Control> cellControls;

    private String listTitle;
    private String detailViewTitle;
    private boolean showHeaderPanel;
    private int emailFormat;
    private boolean showShareButton;
    /**
     * Holds the JSON text of the "sharingBindings" element, not a parsed value.
     */
    private String sharingBinding;

    /**
     * The email and share texts keep these empty defaults unless fromJson sees showEmailButton
     * equal to 1.
     */
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailButtonTitle = "";
    private String emailSuccessMessage = "";

    private boolean showRefreshButton;

    /**
     * The height comes from listCellView.cellHeight. The width is never read from config, so it
     * stays 0 unless the setter is called.
     */
    private int cellViewHeight = 0;
    private int cellViewWidth = 0;

    private boolean allowChangeToOwner;
    /**
     * A null permission list denies the action to every user type, and so does an empty one.
     */
    private ArrayList<String> addPermissions;
    private ArrayList<String> updatePermissions;
    private ArrayList<String> deletePermissions;
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * fromJson replaces this object only when the search options are enabled. Filter values stored
     * in it before that replacement are lost.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    /**
     * fromJson appends to this list and never clears it, so parsing twice repeats entries.
     */
    private List<String> shareOptions = new ArrayList<>();
    private List<SortOption> clientSortOptions;
    /**
     * Set from outside the class. assignSearchFilter uses it only while the server where clause is
     * not forced.
     */
    private List<WhereItem> advancedSearchWhereItems;

    private String reportFileName;
    private boolean showDetailOnScroll;
    private boolean isCustomAddForm = false;
    private boolean isCustomUpdateForm = false;
    private String addFormControlId = "";
    private String updateFormControlId = "";
    private String emptyDataMessage = "";

    private boolean showAdvancedSearchButton = false;
    private boolean showSimpleSearch = false;
    private AdvancedSearchCondition simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
    private DataSource.Scope searchScope;
    /**
     * Starts with the configured search fields. If it is still empty, getSimpleSearchFields fills
     * it with every eligible field on first use and keeps that list from then on.
     */
    private List<DataField> simpleSearchFields = new ArrayList<>();
    /**
     * Absent means the config had no emailFormatForSharingFromApp. Being transient, it is skipped
     * by Java serialization and by Gson's default serialization.
     */
    private transient Optional<Integer> emailFormatForSharingFromApp = Optional.absent();
    /**
     * -1 means no PDF report template; hasPdfReportTemplate tests for exactly that value.
     */
    private int pdfReportTemplateId = -1;
    private String includeUserInfoToShare = "";
    private String detailViewControlId = "";
    /**
     * fromJson never sets this; only setAvailableForSubscribersOnly changes it.
     */
    private boolean availableForSubscribers = false;

    public AdvancedControlBase() {
    }

    public AdvancedControlBase(Control control) {
        super(control);
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String filterId) {
        // Values are stored per filterId in whatever serverSearchOptions object is current.
        serverSearchOptions.setSearchFilterValues(filterValues, filterId);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterId) {
        return serverSearchOptions.getSearchFilterValues(filterId);
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // User-built where items replace the query's where items only when the server clause is
        // not forced and the list is non-empty. Otherwise the server conditions are applied.
        // Example: isAlwaysApply false with two where items gives the query those two items;
        // isAlwaysApply true uses the server conditions even if where items exist.
        if (!isAlwaysApplyServerSearchWhereClause()
                && advancedSearchWhereItems != null && !advancedSearchWhereItems.isEmpty()) {
            query.setWhereItems(advancedSearchWhereItems);
        } else {
            getServerSearchOptions().assignToQuery(null, query);
        }
    }

    /**
     * The order of steps matters. dataSourceId must be read before listSearchOptions, because the
     * search parsing looks the data source up by that id. Keys that are absent mostly leave the
     * current field values in place, apart from the ones the later steps reset explicitly.
     */
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        // listId is used only as a fallback when no control id is already set.
        if (StringUtils.isEmpty(getControlId()) && json.get("listId") != null) {
            setControlId(json.get("listId").getAsString());
        }

        parseFrameType(json);

        JsonElement dataSourceIdElement = json.get("dataSourceId");
        if(dataSourceIdElement != null){
            setDataSourceId(dataSourceIdElement.getAsInt());
        } else {
            Timber.e("Missed datasourceId");
        }

        JsonElement showRefreshButtonElement = json.get("showRefreshButton");
        if (showRefreshButtonElement != null) {
            // Only the integer 1 turns the button on; 0, 2 or any other number turns it off.
            showRefreshButton = 1 == showRefreshButtonElement.getAsInt();
        }

        // A missing showEmailButton key switches the share button off.
        setShowShareButton(json.get("showEmailButton") != null &&
                json.get("showEmailButton").getAsInt() == 1);
        JsonElement showHeaderPanelElement = json.get("showHeaderPanel");
        if (showHeaderPanelElement != null) {
            showHeaderPanel = 1 == showHeaderPanelElement.getAsInt();
        }
        JsonElement emailFormatElement = json.get("emailFormat");
        if (emailFormatElement != null) {
            setEmailFormat(emailFormatElement.getAsInt());
        }

        // With the share button on, all six keys are required. JsonObject.get returns null for a
        // missing key, so the getAsString call on it fails.
        if (showShareButton) {
            setEmailAddress(json.get("emailAddress").getAsString());
            setSubject(json.get("subject").getAsString());
            setMessage(json.get("message").getAsString());
            setEmailButtonTitle(json.get("emailButtonTitle").getAsString());
            setEmailSuccessMessage(json.get("emailSuccessMessage").getAsString());
            setReportFileName(json.get("reportName").getAsString());
        }

        // Falls back to the current title, then copies the list title into the control's own title
        // so both match.
        listTitle = json.has("listTitle") ? json.get("listTitle").getAsString() : getTitle();
        setTitle(listTitle);
        JsonElement listCellViewJson = json.get("listCellView");
        if (listCellViewJson != null && !listCellViewJson.isJsonNull()) {
            // cellHeight is optional; the cellControls array is required whenever listCellView is
            // present and not JSON null.
            JsonElement cellHeightJson = listCellViewJson.getAsJsonObject().get("cellHeight");
            if (cellHeightJson != null) {
                cellViewHeight = cellHeightJson.getAsInt();
            }
            JsonArray cellControlsJsonArray = listCellViewJson.getAsJsonObject().get("cellControls").getAsJsonArray();
            List<Control> controls = new ArrayList<>();
            for (int cellControlIndex = 0; cellControlIndex < cellControlsJsonArray.size(); ++cellControlIndex) {
                // Each cell control is parsed with the same Gson and Config, so nested controls
                // resolve against the same configuration.
                Control cellControl = ControlParser.parse(cellControlsJsonArray.get(cellControlIndex).getAsJsonObject(), configGson, config);
                controls.add(cellControl);
            }
            setCellControls(controls);
        }
        JsonElement detailViewsJsonElement = json.get("listDetailView");
        // A detail view is built only when pageControls exists. In that case listDetailView must
        // also carry a controlId.
        if (detailViewsJsonElement != null && !detailViewsJsonElement.isJsonNull() &&
                detailViewsJsonElement.getAsJsonObject().get("pageControls") != null) {
            JsonObject detailViewJsonObject = detailViewsJsonElement.getAsJsonObject();
            detailViewControlId = detailViewJsonObject.get("controlId").getAsString();
            JsonArray pageControlsJsonArray = detailViewJsonObject.get("pageControls").getAsJsonArray();
            // detailTitle is read from the outer object, not from listDetailView, and falls back
            // to the control title.
            detailViewTitle = json.has("detailTitle") ? json.get("detailTitle").getAsString() : getTitle();
            detailViewControls = new ArrayList<>();
            // If a page control contains a full screen advanced control,
            // that control alone becomes the detail view
            for (int i = 0; i < pageControlsJsonArray.size(); i++) {
                Control pageControl = ControlParser.parse(pageControlsJsonArray.get(i).getAsJsonObject(), configGson, config);
                Control fullScreenControl = null;
                if (pageControl.getControls() != null) {
                    for (Control control : pageControl.getControls()) {
                        if (control instanceof AdvancedControl
                                && "fullScreenView".equals(((AdvancedControl) control).getViewMode())) {
                            fullScreenControl = control;
                            break;
                        }
                    }
                }

                // Clearing drops pages already added, and the break skips the remaining pages.
                // Example: pages A, B (containing full-screen control C) and D leave only C. Only
                // the first full-screen control found wins.
                if (fullScreenControl != null) {
                    detailViewControls.clear();
                    detailViewControls.add(fullScreenControl);
                    break;
                }
                detailViewControls.add(pageControl);
            }
        }

        // Each of add, update and delete gets a new list only when its key is present.
        // allowChangeToOwner is true only for the integer 1.
        JsonElement permissionsJsonElement = json.get("permissions");
        if (permissionsJsonElement != null && !permissionsJsonElement.isJsonNull()) {
            JsonObject permissionsJsonObject = permissionsJsonElement.getAsJsonObject();
            if (permissionsJsonObject.has("allowChangeToOwner")) {
                allowChangeToOwner = permissionsJsonObject.get("allowChangeToOwner").getAsInt() == 1;
            }
            JsonElement addPermissionsJsonElement = permissionsJsonObject.get("add");
            if (addPermissionsJsonElement != null) {
                JsonArray addPermissionsJsonArray = addPermissionsJsonElement.getAsJsonArray();
                addPermissions = new ArrayList<>();
                for (int i = 0; i < addPermissionsJsonArray.size(); ++i) {
                    addPermissions.add(addPermissionsJsonArray.get(i).getAsString());
                }
            }
            JsonElement updatePermissionsJsonElement = permissionsJsonObject.get("update");
            if (updatePermissionsJsonElement != null) {
                JsonArray updatePermissionsJsonArray = updatePermissionsJsonElement.getAsJsonArray();
                updatePermissions = new ArrayList<>();
                for (int i = 0; i < updatePermissionsJsonArray.size(); ++i) {
                    updatePermissions.add(updatePermissionsJsonArray.get(i).getAsString());
                }
            }
            JsonElement deletePermissionsJsonElement = permissionsJsonObject.get("delete");
            if (deletePermissionsJsonElement != null) {
                JsonArray deletePermissionsJsonArray = deletePermissionsJsonElement.getAsJsonArray();
                deletePermissions = new ArrayList<>();
                for (int i = 0; i < deletePermissionsJsonArray.size(); ++i) {
                    deletePermissions.add(deletePermissionsJsonArray.get(i).getAsString());
                }
            }
        }

        // Always reassigned from the parse result. When listSortOptions is absent, the parser
        // receives null.
        serverSortOptions = ParsingUtils.parseServerSortConditions(json.get("listSortOptions"));

        JsonElement listSearchOptionsJsonElement = json.get("listSearchOptions");
        if(listSearchOptionsJsonElement != null){
            // parseSearchOptions may replace serverSearchOptions, so requestParams is assigned
            // afterwards so that it lands on the final object.
            parseSearchOptions(listSearchOptionsJsonElement, config);
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptionsJsonElement.getAsJsonObject(), config.getDataSourceById(dataSourceId));
        }

        JsonElement shareOptionsJsonElement = json.get("shareOptions");
        if (shareOptionsJsonElement != null && !shareOptionsJsonElement.isJsonNull()) {
            // Accepts either one string or an array of strings, and skips empty strings. Example:
            // ["a", "", "b"] adds a and b.
            if(shareOptionsJsonElement.isJsonPrimitive()){
                String shareOption = shareOptionsJsonElement.getAsString();
                if(shareOption.length() > 0){
                    shareOptions.add(shareOption);
                }
            } else if(shareOptionsJsonElement.isJsonArray()){
                JsonArray shareOptionsJsonArray = shareOptionsJsonElement.getAsJsonArray();
                for (int i = 0; i < shareOptionsJsonArray.size(); ++i) {
                    String shareOption = shareOptionsJsonArray.get(i).getAsString();
                    if(shareOption.length() > 0){
                        shareOptions.add(shareOption);
                    }
                }
            }
        }
        JsonElement formForAddJsonElement = json.get("formForAdd");
        // Any value other than "standard" is taken as the control id of a custom add form. A
        // missing key or "standard" resets both fields.
        if (formForAddJsonElement != null && !"standard".equals(formForAddJsonElement.getAsString())) {
            setCustomAddForm(true);
            setAddFormControlId(formForAddJsonElement.getAsString());
        } else {
            setCustomAddForm(false);
            setAddFormControlId("");
        }

        JsonElement formForUpdateJsonElement = json.get("formForUpdate");
        // The same rule as formForAdd, applied to the update form.
        if (formForUpdateJsonElement != null && !"standard".equals(formForUpdateJsonElement.getAsString())) {
            setCustomUpdateForm(true);
            setUpdateFormControlId(formForUpdateJsonElement.getAsString());
        } else {
            setCustomUpdateForm(false);
            setUpdateFormControlId("");
        }

        JsonElement emptyDataMessageJsonElement = json.get("emptyDataMessage");
        if (emptyDataMessageJsonElement != null) {
            // When the key is absent, the previous message (initially empty) is kept.
            emptyDataMessage = emptyDataMessageJsonElement.getAsString();
        }

        JsonElement sharingBindingJsonElement = json.get("sharingBindings");
        if (sharingBindingJsonElement != null) {
            // JsonElement.toString produces JSON text, so a string value keeps its quotes.
            // Example: "x" is stored as "\"x\"".
            sharingBinding = sharingBindingJsonElement.toString();
        }

        JsonElement emailFormatForSharingFromAppJsonElement = json.get("emailFormatForSharingFromApp");
        if (emailFormatForSharingFromAppJsonElement != null) {
            emailFormatForSharingFromApp = Optional.of(emailFormatForSharingFromAppJsonElement.getAsInt());
        } else {
            // Reset to absent so a re-parse without the key does not keep an old value.
            emailFormatForSharingFromApp = Optional.absent();
        }

        JsonElement includeUserInfoToShareJsonElement = json.get("includeUserInfo");
        if (includeUserInfoToShareJsonElement != null) {
            includeUserInfoToShare = includeUserInfoToShareJsonElement.getAsString();
        } else {
            // Reset to empty when the key is absent.
            includeUserInfoToShare = "";
        }

        if (json.get("pdfReportTemplateId") != null) {
            pdfReportTemplateId = json.get("pdfReportTemplateId").getAsInt();
        } else {
            // -1 marks that no template was configured.
            pdfReportTemplateId = -1;
        }
    }

    /**
     * "fullScreenView" and "framedView" pick their own control types, and anything else, including
     * a missing frameType, falls back to FULL_SCREEN. viewMode is set only for an explicit
     * "fullScreenView".
     */
    protected void parseFrameType(JsonObject json) {
        if (json.get("frameType") != null) {
            String viewType = json.get("frameType").getAsString();
            if ("fullScreenView".equals(viewType)) {
                setControlType(ControlType.FULL_SCREEN);
                this.viewMode = viewType;
            } else if ("framedView".equals(viewType)) {
                setControlType(ControlType.FRAME);
            } else {
                setControlType(ControlType.FULL_SCREEN);
            }
        } else {
            setControlType(ControlType.FULL_SCREEN);
        }
    }

    /**
     * Null unless the frame type was explicitly "fullScreenView". The detail-view loop in fromJson
     * compares nested controls against that value.
     */
    private String viewMode;

    /**
     * Returns null unless parseFrameType saw an explicit "fullScreenView".
     */
    @Override
    public String getViewMode() {
        return viewMode;
    }

    /**
     * Reads the show flags as JSON booleans, not as the 0/1 integers used elsewhere. Search scope
     * defaults to GLOBAL.
     */
    private void parseSearchOptions(JsonElement listSearchOptionsJsonElement, Config config) {
        JsonObject listJsonObject = listSearchOptionsJsonElement.getAsJsonObject();
        setShowAdvancedSearchButton(listJsonObject.get("showAdvancedSearch") != null && listJsonObject.get("showAdvancedSearch").getAsBoolean());
        setShowSimpleSearch(listJsonObject.get("showSimpleSearch") != null && listJsonObject.get("showSimpleSearch").getAsBoolean());

        JsonElement searchScopeJsonElement = listJsonObject.get("searchScope");
        if (searchScopeJsonElement != null) {
            setSearchScope(DataSource.Scope.fromValue(searchScopeJsonElement.getAsString()));
        } else {
            setSearchScope(DataSource.Scope.GLOBAL);
        }

        JsonElement searchFieldsJsonElement = listJsonObject.get("searchFields");
        if (searchFieldsJsonElement != null) {
            JsonArray searchFieldsJsonArray = searchFieldsJsonElement.getAsJsonArray();
            for (int i = 0; i < searchFieldsJsonArray.size(); i++) {
                JsonElement searchFieldJsonElement = searchFieldsJsonArray.get(i);
                // The "all" entries are skipped. If "all" is the only entry, the list stays empty,
                // and getSimpleSearchFields later fills it with every eligible field.
                if (!searchFieldJsonElement.getAsString().equals("all")) {
                    DataField dataField = new DataField();
                    // Each configured field becomes a DataField that has only its id set.
                    dataField.setId(searchFieldJsonElement.getAsString());
                    simpleSearchFields.add(dataField);
                }
            }
        }

        JsonElement simpleSearchOperationJsonElement = listJsonObject.get("simpleSearchOperation");
        if (simpleSearchOperationJsonElement != null) {
            // The first configured search field, or null when there is none, is passed to the
            // operator parser. A DEFAULT_VALUE result is mapped to CONTAINS.
            DataField dataField = simpleSearchFields.isEmpty() ? null : simpleSearchFields.get(0);
            simpleSearchOperation = AdvancedSearchCondition.fromServerOperator(simpleSearchOperationJsonElement.getAsString(), dataField);
            if (simpleSearchOperation == AdvancedSearchCondition.DEFAULT_VALUE) {
                simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
            }
        } else {
            simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
        }

        // The server conditions are replaced only when isEnabled is true; otherwise the current
        // object stays. The data source id must already be parsed.
        if (listJsonObject.get("isEnabled") != null && listJsonObject.get("isEnabled").getAsBoolean()) {
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptionsJsonElement, config.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    protected void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    @Override
    public boolean isShowShareButton() {
        return showShareButton;
    }

    protected void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<Control> cellControls) {
        this.cellControls = cellControls;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    public void setEmailButtonTitle(String emailButtonTitle) {
        this.emailButtonTitle = emailButtonTitle;
    }

    @Override
    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    public void setEmailSuccessMessage(String emailSuccessMessage) {
        this.emailSuccessMessage = emailSuccessMessage;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    @Override
    public List<String> getShareOptions() {
        return shareOptions;
    }

    /**
     * True when any field of the data source is sortable. False when the id does not resolve to a
     * data source or no field qualifies.
     */
    @Override
    public boolean isSortable() {
        boolean result = false;
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource != null) {
            for (Map.Entry<String, DataField> fieldEntry : dataSource.getFields().entrySet()) {
                if (fieldEntry.getValue().isSortable()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Always false while the server where clause is forced. Otherwise it is true when any field of
     * the data source is searchable.
     */
    @Override
    public boolean isSearchable() {
        if (isAlwaysApplyServerSearchWhereClause()) {
            return false;
        } else {
            boolean result = false;
            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            if (dataSource != null) {
                for (Map.Entry<String, DataField> fieldEntry : dataSource.getFields().entrySet()) {
                    if (fieldEntry.getValue().isSearchable()) {
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    /**
     * When true, server search conditions override both user where items and simple searching.
     */
    public boolean isAlwaysApplyServerSearchWhereClause() {
        return serverSearchOptions.isAlwaysApply;
    }

    /**
     * Compares the current user's type with the configured list; with no user info the type is
     * "anonymous". Example: add list ["admin", "anonymous"] with no logged-in user gives true.
     */
    @Override
    public boolean isUserHasAddPermission() {
        if (addPermissions == null) {
            return false;
        } else {
            UserLoginInfo user = NorranexApplication.getInstance().getUserInfo();
            String userType = user != null ? user.getUserType() : "anonymous";
            return addPermissions.contains(userType);
        }
    }

    /**
     * Same rule as the add check, using the update list.
     */
    @Override
    public boolean isUserHasUpdatePermission() {
        if (updatePermissions == null) {
            return false;
        } else {
            UserLoginInfo user = NorranexApplication.getInstance().getUserInfo();
            String userType = user != null ? user.getUserType() : "anonymous";
            return updatePermissions.contains(userType);
        }
    }

    /**
     * Same rule as the add check, using the delete list.
     */
    @Override
    public boolean isUserHasDeletePermission() {
        if (deletePermissions == null) {
            return false;
        } else {
            UserLoginInfo user = NorranexApplication.getInstance().getUserInfo();
            String userType = user != null ? user.getUserType() : "anonymous";
            return deletePermissions.contains(userType);
        }
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    @Override
    public void setAdvancedSearchWhereItems(List<WhereItem> whereItems) {
        this.advancedSearchWhereItems = whereItems;
    }

    @Override
    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    @Override
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    /**
     * A null query is replaced by a new one. Plain search text is set first, then the fields and
     * operation are added when there are fields. The search filter, data source id and sort
     * options follow. The page size is Integer.MAX_VALUE, so the whole result comes back in one
     * page.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String simpleSearch, SelectDataQuery query) {
        if (query == null) {
            query = new SelectDataQuery();
        }
        // This call may fill the shared field list with defaults, so it is empty only when the
        // data source has no eligible fields.
        List<DataField> simpleSearchFields = getSimpleSearchFields();

        query.setSearchText(simpleSearch);
        if (!simpleSearchFields.isEmpty()) {
            query.setSearchText(simpleSearch, simpleSearchFields, getSimpleSearchOperation());
        } else {
            query.setSearchText(simpleSearch);
        }
        assignSearchFilter(query);
        query.setDataSourceId(getDataSourceId());

        query.setPageSize(Integer.MAX_VALUE);
        query.setSortOptions(getSortOptions());

        return query;
    }

    /**
     * Returns the field itself rather than a copy, so callers that change the list also change
     * this control's state.
     */
    protected List<DataField> getSimpleSearchFields() {
        if (simpleSearchFields.isEmpty()) {
            simpleSearchFields.addAll(getAllDataSourceFields(dataSourceId));
        }
        return simpleSearchFields;
    }

    /**
     * Keeps only visible fields of type address, numeric or text. Expects the id to resolve to a
     * data source in the application config.
     */
    private List<DataField> getAllDataSourceFields(int dataSourceId) {
        List<DataField> fields = new ArrayList<>();
        for (Map.Entry<String, DataField> dataFieldEntry : NorranexApplication.getConfig().getDataSourceById(dataSourceId).getFields().entrySet()) {
            DataField dataField = dataFieldEntry.getValue();

            boolean isDoAllow = "address".equals(dataField.getFieldType())
                    || "numeric".equals(dataField.getFieldType())
                    || "text".equals(dataField.getFieldType());

            if (!dataField.isHidden() && isDoAllow) {
                fields.add(dataField);
            }
        }
        return fields;
    }

    /**
     * Wraps all detail view controls into one page. Returns null when there are none.
     */
    @Override
    public List<NorranexPage> getPages() {
        List<Control> detailViewControls = getDetailViewControls();
        if (detailViewControls == null || detailViewControls.isEmpty())
            return null;
        NorranexPage norranexPage = new NorranexPage();
        norranexPage.setControls(detailViewControls);
        return Collections.singletonList(norranexPage);
    }

    /**
     * Server sort options win when forced. Otherwise non-empty client options win, with server
     * options as the fallback. Example: not forced and client options empty gives the server
     * options.
     */
    @Override
    public List<SortOption> getSortOptions() {
        if (isAlwaysApplyServerSortOptions()) {
            return serverSortOptions.serverSortOptions;
        } else {
            return clientSortOptions != null && !clientSortOptions.isEmpty() ? clientSortOptions : serverSortOptions.serverSortOptions;
        }
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return serverSortOptions.alwaysApplyServerSortOptions;
    }

    /**
     * Not read from config; only the setter changes it.
     */
    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public boolean isCustomAddForm() {
        return isCustomAddForm;
    }

    public void setCustomAddForm(boolean customAddForm) {
        this.isCustomAddForm = customAddForm;
    }

    public boolean isCustomUpdateForm() {
        return isCustomUpdateForm;
    }

    public void setCustomUpdateForm(boolean customUpdateForm) {
        this.isCustomUpdateForm = customUpdateForm;
    }

    @Override
    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    @Override
    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    @Override
    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public void setShowAdvancedSearchButton(boolean showAdvancedSearchButton) {
        this.showAdvancedSearchButton = showAdvancedSearchButton;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public void setShowSimpleSearch(boolean showSimpleSearch) {
        this.showSimpleSearch = showSimpleSearch;
    }

    public AdvancedSearchCondition getSimpleSearchOperation() {
        return simpleSearchOperation;
    }

    public void setSearchScope(DataSource.Scope searchScope) {
        this.searchScope = searchScope;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public boolean isFilterReady(String filterId) {
        return serverSearchOptions.isFilterReady(filterId);
    }

    @Override
    public void clearFilterValues() {
        serverSearchOptions.clearValues();
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return emailFormatForSharingFromApp;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    @Override
    public boolean hasPdfReportTemplate() {
        // True for any value other than the -1 set when the config has no template.
        return pdfReportTemplateId != -1;
    }

    /**
     * Returns the field's name unchanged.
     */
    @Override
    public String getLocalizedFieldName(DataField dataField) {
        return dataField.getName();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return detailViewControls;
    }

    @Override
    public String getDetailViewControlId() {
        return detailViewControlId;
    }

    @Override
    public String getDetailViewTitle() {
        return detailViewTitle;
    }

    public void setAvailableForSubscribersOnly(boolean availableForSubscribers) {
        this.availableForSubscribers = availableForSubscribers;
    }

    @Override
    public boolean isAvailableForSubscribersOnly() {
        return availableForSubscribers;
    }

    /**
     * Holds listTitle from config, or the title the control had when fromJson ran.
     */
    public String getListTitle() {
        return listTitle;
    }

    /**
     * Always returns position 1.
     */
    @Override
    public int getCheckboxPosition() {
        return 1;
    }
}
