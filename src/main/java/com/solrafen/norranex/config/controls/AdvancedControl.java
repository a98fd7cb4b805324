/*
 * Describes a control that shows the rows of a data source. It exposes the layout of each cell and
 * of the detail view, the ids of the forms that add and update rows, and the permission flags for
 * those actions. Only the advanced search where items and the client sort options have setters, so
 * those are the parts that can change after the control is built. The sharing settings cover the
 * email texts, the share options and an optional PDF report template.
 */
package com.solrafen.norranex.config.controls;

import com.google.common.base.Optional;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.List;

/**
 * A control that shows the rows of a data source (list, gallery, map, calendar...), with its
 * cells, detail view, add/update forms, search, sort, permissions and sharing.
 */
public interface AdvancedControl extends Control, ServerFilteredControl {

    int getDataSourceId();

    /**
     * "fullScreenView" when the control was configured to open on its own screen.
     */
    String getViewMode();

    List<Control> getCellControls();

    int getCellViewHeight();

    int getCellViewWidth();

    String getEmptyDataMessage();

    String getAddFormControlId();

    String getUpdateFormControlId();

    String getDetailViewControlId();

    String getDetailViewTitle();

    List<Control> getDetailViewControls();

    boolean isShowHeaderPanel();

    boolean isShowRefreshButton();

    boolean isSortable();

    boolean isSearchable();

    boolean isShowSimpleSearch();

    boolean isShowAdvancedSearchButton();

    List<WhereItem> getAdvancedSearchWhereItems();

    void setAdvancedSearchWhereItems(List<WhereItem> whereItems);

    /**
     * Takes the search text and a query, and returns the query to run for that text.
     */
    SelectDataQuery getSimpleSearchQuery(String queryText, SelectDataQuery query);

    void assignSearchFilter(SelectDataQuery query);

    ServerSearchConditions getServerSearchOptions();

    List<SortOption> getSortOptions();

    boolean isAlwaysApplyServerSortOptions();

    List<SortOption> getClientSortOptions();

    void setClientSortOptions(List<SortOption> sortOptions);

    boolean isAllowChangeToOwner();

    boolean isUserHasAddPermission();

    boolean isUserHasUpdatePermission();

    boolean isUserHasDeletePermission();

    boolean isShowShareButton();

    List<String> getShareOptions();

    String getSharingBinding();

    String getEmailAddress();

    String getSubject();

    String getMessage();

    String getEmailButtonTitle();

    String getEmailSuccessMessage();

    /**
     * 0 builds the shared report on the device; any other format lets the server send it.
     */
    default int getEmailFormat() {
        return 0;
    }

    /**
     * Uses Guava's Optional, not java.util.Optional, so callers test it with isPresent and read it
     * with get.
     */
    Optional<Integer> getEmailFormatForSharingFromApp();

    String getIncludeUserInfoToShare();

    String getReportFileName();

    boolean hasPdfReportTemplate();

    int getPdfReportTemplateId();

    String getLocalizedFieldName(DataField dataField);

    int getCheckboxPosition();
}
