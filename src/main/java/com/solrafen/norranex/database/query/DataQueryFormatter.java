/*
 * Turns query objects into the JSON arrays sent as where and sort clauses. formatWhereClauses
 * first adds a filter that ties the query's data source to its parent item through their shared
 * relationship. It then strips redundant outer bracket pairs from the user's where items and wraps
 * them, recursively, in "brackets" operator objects. formatSortClause emits one entry per checked
 * sort option and attaches the device location for location fields. Inputs come from the passed
 * query, the config returned by NorranexApplication and, for sorting, the current location.
 */
package com.solrafen.norranex.database.query;

import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class DataQueryFormatter {

    /**
     * Builds one object of the form {"fieldId":"", "operator":"brackets",
     * "comparator":defaultComparator, "value":{"where":[...]}}. Plain items contribute their own
     * where-clause entries, and each bracketed run becomes a nested brackets object. Example:
     * items a, (, b, c, ), d give the entries for a, then a nested group holding b and c whose
     * comparator comes from the closing bracket item, then the entries for d.
     */
    private static JSONObject makeBracketsOperator(List<WhereItem> items,
                                                   String defaultComparator) throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("fieldId", "");
        obj.put("operator", "brackets");
        obj.put("comparator", defaultComparator);
        final JSONArray whereClauses = new JSONArray();

        for (Iterator<WhereItem> iterator = items.iterator(); iterator.hasNext(); ) {
            WhereItem item = iterator.next();
            // Right brackets add nothing here; this also skips the outer closer left over after a
            // doubly nested run such as ((a)).
            if (item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                continue;
            }
            if (item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                item = iterator.next();
                List<WhereItem> subBracketItems = new ArrayList<>();
                // Collects items up to the first right bracket or the end of the list; the run
                // stops at the first closer even if it contains a left bracket.
                while (item.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                    subBracketItems.add(item);
                    if (iterator.hasNext()) {
                        item = iterator.next();
                    } else {
                        break;
                    }
                }
                if (!subBracketItems.isEmpty()) {
                    // For a run such as "( a" collected from ((a)), the closing bracket is
                    // appended so the recursive call sees a balanced pair and builds one more
                    // nesting level.
                    if ((subBracketItems.get(0).getCondition() == AdvancedSearchCondition.LEFT_BRACKET &&
                                 item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET)) {
                        subBracketItems.add(item);
                    }
                }
                // At this point item is the closing bracket, or the last item when no closer was
                // found.
                String comparator = item.getComparator();
                final JSONObject nestedBrackets = makeBracketsOperator(subBracketItems, comparator);
                whereClauses.put(nestedBrackets);
            } else {
                // Non-bracket items are flattened: each entry of their where-clause array goes
                // straight into this level.
                JSONArray itemWhereClauses = item.getWhereClauseItem();
                for (int i = 0; i < itemWhereClauses.length(); i++) {
                    whereClauses.put(itemWhereClauses.get(i));
                }
            }
        }
        JSONObject whereClause = new JSONObject();
        whereClause.put("where", whereClauses);
        obj.put("value", whereClause);
        return obj;
    }

    //Delete brackets tokens taken by pairs to lower nesting level for this object only.
    public static List<WhereItem> normalizeWhereItems(List<WhereItem> whereItems) {
        if (whereItems == null || whereItems.isEmpty()) {
            return whereItems;
        }

        // A left bracket adds one level, and a right bracket removes one only when the bracket
        // token before it was a left bracket. Example: (a(b)) is L a L b R R, giving +1, +1, -1
        // (right after left), then no change (right after right), which leaves 1.
        int numberOfNestingLevels = 0;
        AdvancedSearchCondition prevSearchCondition = null;

        for (WhereItem whereItem : whereItems) {
            AdvancedSearchCondition searchCondition = whereItem.getCondition();
            if (searchCondition == AdvancedSearchCondition.LEFT_BRACKET || searchCondition == AdvancedSearchCondition.RIGHT_BRACKET) {

                if (searchCondition == AdvancedSearchCondition.LEFT_BRACKET) {
                    numberOfNestingLevels++;
                } else {
                    if (prevSearchCondition == AdvancedSearchCondition.LEFT_BRACKET) {
                        numberOfNestingLevels--;
                    }
                }
                prevSearchCondition = searchCondition;
            }
        }

        // Zero means every counted pair was closed by the nearest bracket, as in (a)(b), and the
        // list is returned unchanged.
        if (numberOfNestingLevels <= 0) {
            return whereItems;
        }
        // Works on a copy, so the caller's list is left untouched. The first and last items are
        // dropped only while they form one enclosing pair, so (a(b)) becomes a(b).
        List<WhereItem> newWhereItems = new ArrayList<>(whereItems);
        while (numberOfNestingLevels > 0 && closesAtEnd(newWhereItems)) {
            //удаляем скобку в начале массива
            newWhereItems.remove(0);
            //удаляем скобку в конце массива.
            newWhereItems.remove(newWhereItems.size() - 1);
            numberOfNestingLevels--;
        }
        return newWhereItems;
    }

    /** True when the first item is a left bracket whose matching right bracket is the last item. */
    private static boolean closesAtEnd(List<WhereItem> items) {
        // Tracks depth from the first item, and the first time depth falls to zero or below
        // decides the answer, so a first item that is not a left bracket returns false at once.
        int depth = 0;
        for (int i = 0; i < items.size(); i++) {
            AdvancedSearchCondition condition = items.get(i).getCondition();
            if (condition == AdvancedSearchCondition.LEFT_BRACKET) {
                depth++;
            } else if (condition == AdvancedSearchCondition.RIGHT_BRACKET) {
                depth--;
            }
            if (depth <= 0) {
                return i > 0 && i == items.size() - 1;
            }
        }
        return false;
    }


    /**
     * Builds the full where array: an optional relationship filter first, then, when where items
     * exist, one brackets object joining them with "AND". The relationship filter is skipped when
     * relations are ignored or when the parent item fails DatasourceItem.isItemValid.
     */
    public static JSONArray formatWhereClauses(DataQueryWithWhere query) throws JSONException {
        Config config = NorranexApplication.getConfig();
        JSONArray whereClauses = new JSONArray();
        DatasourceItem parentItem = query.getParentDataSourceItem();
        DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
        if (!query.isIgnoreRelations() && DatasourceItem.isItemValid(parentItem)) {
            // we should filter data related to parent item
            DataSource parentDataSource = config.getDataSourceById(parentItem.getDataSourceId());
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
            if (relationship != null) {
                Relationship.Type type = relationship.getType();
                Timber.d(parentDataSource.getName() + " - " + type + " - " + dataSource.getName());
                // filterField is the child's field that is compared against the parent's value
                // read from parentField.
                String filterField = relationship.getChildIdField();
                String parentField = relationship.getParentIdField();
                SValue parentValue = parentItem.getValues().get(parentField);
                switch (type) {
                // Filters with an "in" sub-select on the junction data source: it keeps child rows
                // whose filterField is among the "relatedId" values of junction rows that have
                // "currentId" equal to the parent value and norranex_is_deleted equal to "False".
                case MANY_TO_MANY:
                    try {
                        JSONObject clause = new JSONObject();
                        clause.put("fieldId", filterField);
                        clause.put("operator", "in");
                        JSONObject subSelect = new JSONObject();
                        subSelect.put("dataSourceId", relationship.getJunctionTableId());
                        subSelect.put("fieldId", "relatedId");
                        JSONArray mtomWhere = new JSONArray();
                        JSONObject whereItem = new JSONObject();
                        whereItem.put("fieldId", "currentId");
                        whereItem.put("operator", "=");
                        whereItem.put("value", parentValue);
                        whereItem.put("comparator", "AND");
                        mtomWhere.put(whereItem);
                        JSONObject notDeletedItem = new JSONObject();
                        notDeletedItem.put("fieldId", "norranex_is_deleted");
                        notDeletedItem.put("operator", "=");
                        notDeletedItem.put("value", "False");
                        notDeletedItem.put("comparator", "AND");
                        mtomWhere.put(notDeletedItem);
                        subSelect.put("where", mtomWhere);
                        clause.put("value", subSelect);
                        clause.put("comparator", "AND");
                        whereClauses.put(clause);
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                    break;
                case ONE_TO_MANY:  // explicit fall through
                case ONE_TO_ONE:
                    // With no parent value, no filter is added and the relationship does not
                    // narrow the query.
                    if (parentValue != null) {
                        try {
                            JSONObject clause = new JSONObject();
                            clause.put("fieldId", filterField);
                            clause.put("operator", "=");
                            clause.put("value", parentValue);
                            clause.put("comparator", "AND");
                            whereClauses.put(clause);
                        } catch (JSONException e) {
                            Timber.e(e);
                        }
                    }
                    break;
                }
            }
        }
        List<WhereItem> items = query.getWhereItems();
        if (items == null || items.isEmpty()) {
            return whereClauses;
        } else {
            // Normalizing first keeps a fully bracketed list from adding a redundant nesting level
            // inside the outer brackets object.
            items = normalizeWhereItems(items);
            JSONObject brackets = makeBracketsOperator(items, "AND");
            whereClauses.put(brackets);
        }
        return whereClauses;
    }

    /**
     * Returns an empty array when there are no sort options; a JSONException ends the loop but
     * keeps the clauses already added.
     */
    public static JSONArray formatSortClause(SelectDataQuery query) {
        List<SortOption> sortOptions = query.getSortOptions();
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        JSONArray sortClause = new JSONArray();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            try {
                for (SortOption option : sortOptions) {
                    if (option.isChecked()) { // only checked sort options
                        JSONObject clause = new JSONObject();
                        clause.put("fieldId", option.getFieldId());
                        clause.put("operator", option.getSortType());
                        sortClause.put(clause);
                        DataField fieldOfCurrentSortType = dataSource.getFieldById(option.getFieldId());
                        // The clause is already in the array, and adding "location" afterwards
                        // still shows there because the array holds the same object. The value is
                        // "latitude,longitude" and is left out when no location is known.
                        if (fieldOfCurrentSortType.getFieldType().equals("location")) {
                            Location location = NorranexApplication.getInstance().getLocation();
                            if (location != null) {
                                clause.put("location", location.getLatitude() + "," + location.getLongitude());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        return sortClause;
    }
}
