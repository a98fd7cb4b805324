/*
 * Holds a paged select or aggregate request against one data source, adding paging, sorting,
 * free-text search, selected fields, request parameters, grouping and aggregates to the inherited
 * where items. The search settings are never stored as where items; getWhereItems merges them with
 * the inherited items on every call and wraps both groups in bracket items. toJson writes all
 * settings into the JSON object the parent starts, choosing "select" or "aggregate" from the
 * aggregate function type. equals and hashCode cover the same fields and use the inherited where
 * items, not the merged list.
 */
package com.solrafen.norranex.database.query;

import com.google.common.collect.Lists;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = -8492730139411000931L;
    /**
     * default page size
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    private int start;
    /**
     * New queries start with DEFAULT_PAGE_SIZE, and the copy constructor carries over whatever
     * page size the source has.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * Null and empty lists both leave "orderBy" out of the JSON.
     */
    private List<SortOption> sortOptions;
    /**
     * Search is applied in getWhereItems only when this text is non-empty and searchTextFields
     * holds at least one field.
     */
    private String searchText;
    private List<DataField> searchTextFields;
    /**
     * Decides both the condition on each search item and whether the items are joined with AND or
     * OR.
     */
    private AdvancedSearchCondition searchTextCondition;

    /**
     * Starts as none, so a query with no aggregate function set serializes with operation
     * "select".
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();

    private List<ServerRequestParam> requestParams = null;

    private boolean allowSelectFromCache = true; //true by default

    private List<DataField> selectFields;

    private GroupByClause groupBy;

    private Aggregates aggregates;

    public SelectDataQuery() {

    }

    /**
     * Builds the same array that toJson nests under "orderBy".
     */
    public JSONArray formatSortClauses() {
        return DataQueryFormatter.formatSortClause(this);
    }

    /**
     * copy constructor
     */
    public SelectDataQuery(SelectDataQuery query) {
        super(query);
        start = query.start;
        pageSize = query.pageSize;
        sortOptions = (null != query.sortOptions) ? Lists.newArrayList(query.sortOptions) : null;
        searchText = query.searchText;
        searchTextFields = (null != query.searchTextFields) ? Lists.newArrayList(query.searchTextFields) : null;
        searchTextCondition = query.searchTextCondition;
        aggregateFunction = query.aggregateFunction;
        pageSize = query.pageSize;
        allowSelectFromCache = query.allowSelectFromCache;
        requestParams = (null != query.requestParams) ? Lists.newArrayList(query.requestParams) : null;
        selectFields = (null != query.selectFields) ? Lists.newArrayList(query.selectFields) : null;
        groupBy = query.groupBy;
        aggregates = query.aggregates;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Replaces all three search settings together and returns this for chaining; a null or empty
     * field list turns the search off in getWhereItems even when text is given.
     */
    public SelectDataQuery setSearchText(String inputSearchText, List<DataField> selectedFields, AdvancedSearchCondition
            localAdvancedSearchCondition) {
        this.searchText = inputSearchText;
        this.searchTextFields = selectedFields;
        this.searchTextCondition = localAdvancedSearchCondition;
        return this;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /**
     * Gives the where items without the search part, which equals and hashCode rely on.
     */
    public List<WhereItem> getParentWhereItems() {
        return super.getWhereItems();
    }

    /**
     * Builds a new list on each call, so adding to the result never changes the stored where
     * items.
     */
    @Override
    public List<WhereItem> getWhereItems() {
        boolean withRoundBrackets = false;
        List<WhereItem> items = new ArrayList<WhereItem>();
        List<WhereItem> parentWhereItems = super.getWhereItems();
        items.addAll(parentWhereItems);
        // Brackets are needed only when inherited items exist, to keep them apart from the search
        // group.
        if (!items.isEmpty()) {
            withRoundBrackets = true;
        }
        if (StringUtils.isNotEmpty(this.searchText) && this.searchTextFields != null && !this.searchTextFields.isEmpty()) {
            if (withRoundBrackets) {
                // Wraps the inherited items as ( P ) before the search group is appended.
                items.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                items.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
            // Chosen once for all search items, so every field in the group is linked the same
            // way.
            String linkCondition = getSearchComparatorByCondition(searchTextCondition);
            items.add(makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            for (DataField searchTextField : searchTextFields) {
                WhereItem item = new WhereItem(searchTextField);
                // Every search field gets the same text under the "single" key.
                item.setQueryVarValue("single", this.searchText);
                item.setCondition(searchTextCondition);
                item.setComparator(linkCondition);
                items.add(item);
            }
            items.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            // Encloses both groups in an outer pair. Example: inherited [A], fields [f1, f2],
            // CONTAINS gives (, (, A, ), (, f1, f2, ), ), nine items, with f1 and f2 linked by OR.
            if (withRoundBrackets) {
                items.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                items.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
        }
        return items;
    }

    /**
     * Negative conditions join with AND, so a row must fail to match in every field; any other
     * condition, null included, joins with OR, so a match in any one field is enough.
     */
    private String getSearchComparatorByCondition(AdvancedSearchCondition condition) {
        return condition == AdvancedSearchCondition.DOES_NOT_CONTAIN || condition == AdvancedSearchCondition.NOT_EQUALS
                ? "AND" : "OR";
    }

    /**
     * Compares the parent where items, not getWhereItems(), so the search part is taken only from
     * searchText, searchTextFields and searchTextCondition; allowSelectFromCache takes no part
     * in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectDataQuery)) return false;

        SelectDataQuery that = (SelectDataQuery) o;

        // Data source ids are compared as primitives with !=.
        if (getDataSourceId() != that.getDataSourceId()) return false;
        if (pageSize != that.pageSize) return false;
        if (start != that.start) return false;
        if (aggregateFunction != null
                ? !aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction != null) return false;
        if (groupBy != null ? !groupBy.equals(that.groupBy) : that.groupBy != null) return false;
        if (aggregates != null ? !aggregates.equals(that.aggregates) : that.aggregates != null) return false;
        if (getParentDataSourceItem() != null
                ? !getParentDataSourceItem().equals(that.getParentDataSourceItem()) :
                that.getParentDataSourceItem() != null) {
            return false;
        }
        if (getParentWhereItems() != null
                ? !getParentWhereItems().equals(that.getParentWhereItems()) :
                that.getParentWhereItems() != null) {
            return false;
        }
        if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null) return false;
        if (searchTextCondition != that.searchTextCondition) return false;
        if (searchTextFields != null
                ? !searchTextFields.equals(that.searchTextFields) : that.searchTextFields != null) return false;
        if (sortOptions != null ? !sortOptions.equals(that.sortOptions) : that.sortOptions != null) return false;
        if (requestParams != null
                ? !requestParams.equals(that.requestParams) :
                that.requestParams != null) {
            return false;
        }
        return !(selectFields != null ? !selectFields.equals(that.selectFields) : that.selectFields != null);

    }

    @Override
    public int hashCode() {
        int result = 1;
        // Uses the same fields as equals, so equal queries give equal hashes; allowSelectFromCache
        // is left out of both.
        result = 31 * result + getDataSourceId();
        result = 31 * result + (getParentDataSourceItem() != null ? getParentDataSourceItem().hashCode() : 0);
        result = 31 * result + start;
        result = 31 * result + pageSize;
        result = 31 * result + (getParentWhereItems() != null ? getParentWhereItems().hashCode() : 0);
        result = 31 * result + (sortOptions != null ? sortOptions.hashCode() : 0);
        result = 31 * result + (searchText != null ? searchText.hashCode() : 0);
        result = 31 * result + (searchTextCondition != null ? searchTextCondition.hashCode() : 0);
        result = 31 * result + (searchTextFields != null ? searchTextFields.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        result = 31 * result + (groupBy != null ? groupBy.hashCode() : 0);
        result = 31 * result + (aggregates != null ? aggregates.hashCode() : 0);
        result = 31 * result + (getRequestParams() != null ? getRequestParams().hashCode() : 0);
        result = 31 * result + (getSelectFields() != null ? getSelectFields().hashCode() : 0);
        return result;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public AdvancedSearchCondition getSearchTextCondition() {
        return searchTextCondition;
    }

    public List<DataField> getSearchTextFields() {
        return searchTextFields;
    }


    @Override
    protected void toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        // getAggregateFunction() is dereferenced directly, so the function must be non-null when
        // serializing.
        if (getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            json.put("operation", "select");
        } else {
            json.put("operation", "aggregate");
            // The function is named by its toString form, and only when its type is not NONE.
            json.put("function", getAggregateFunction().toString());
        }
        json.put("start", getStart());
        json.put("pageSize", getPageSize());

        if (this.sortOptions != null && !this.sortOptions.isEmpty()) {
            JSONObject orderByObj = new JSONObject();
            // The sort array is nested under its own "orderBy" key, and that object is then stored
            // as a string, not as a JSON object.
            orderByObj.put("orderBy", DataQueryFormatter.formatSortClause(this));
            json.put("orderBy", orderByObj.toString());
        }

        if (this.requestParams != null && !this.requestParams.isEmpty()) {
            JSONObject requestParamsObj = new JSONObject();
            for (ServerRequestParam requestParam : this.requestParams) {
                // JSONObject.put replaces existing keys, so among parameters sharing a name the
                // last one in the list wins.
                requestParamsObj.put(requestParam.getName(), requestParam.getValue());
            }
            json.put("requestParams", requestParamsObj);
        }

        if (selectFields != null && !selectFields.isEmpty()) {
            JSONArray array = new JSONArray();
            for (DataField dataField : selectFields) {
                // Only field ids are sent, nested as {"fields": [ids]} under the "fields" key.
                array.put(dataField.getId());
            }
            JSONObject obj = new JSONObject();
            obj.put("fields", array);
            json.put("fields", obj);
        }
        // Group-by and aggregations are added independently of the operation chosen above.
        if (groupBy != null) {
            json.put("groupBy", groupBy.toJsonGroupBy());
        }
        if (aggregates != null) {
            json.put("aggregations", aggregates.toJsonAggregateFunctions());
        }

    }

    public List<ServerRequestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams;
    }

    public List<DataField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<DataField> selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * Accepts only the two bracket conditions and throws IllegalArgumentException for anything
     * else, null included.
     */
    public static WhereItem makeBracket(AdvancedSearchCondition condition, String linkCondition) {
        if (condition != AdvancedSearchCondition.LEFT_BRACKET && condition != AdvancedSearchCondition.RIGHT_BRACKET) {
            throw new IllegalArgumentException("this method supports brackets only");
        }
        // A bracket carries an empty DataField, since only its condition and link comparator
        // matter.
        WhereItem item = new WhereItem(new DataField());
        item.setCondition(condition);
        item.setComparator(linkCondition);
        return item;
    }

    public GroupByClause getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public void setAggregates(Aggregates aggregates) {
        this.aggregates = aggregates;
    }

    @Override
    public String toString() {
        return "SelectDataQuery{" +
                "start=" + start +
                ", pageSize=" + pageSize +
                ", sortOptions=" + sortOptions +
                ", searchText='" + searchText + '\'' +
                ", groupBy=" + groupBy +
                ", aggregates=" + aggregates +
                ", aggregateFunction=" + aggregateFunction +
                ", searchTextCondition=" + searchTextCondition +
                ", searchTextFields=" + searchTextFields +
                ", selectFields=" + selectFields +
                ", requestParams=" + requestParams +
                ", allowSelectFromCache=" + allowSelectFromCache +
                "} " + super.toString();
    }
}
