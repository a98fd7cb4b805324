/*
 * Backs the Implementation interface with DynamoDB, where only select returns a result and every
 * other operation throws UnsupportedOperationException. select looks up the datasource in the app
 * config and reads the table name from its geotracking DynamoDB settings. It then turns the
 * query's where items into a map of DynamoDB filter conditions keyed by field id, built by
 * createFilterFromWhereItems with values typed by typifyValue and wrapped by DynamoDbHelper.
 */
package com.solrafen.norranex.database;

import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DynamoDbImplementation implements Implementation {
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String foreignKeyFieldId, String realPrimaryKeyValue) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceSelectResult select(SelectDataQuery query) throws IOException {
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        String tableName = dataSource.getGeotrackingDynamoDbSettings().getTableName();

        Map<String,Condition> filter = createFilterFromWhereItems(query.getWhereItems());


        return new DataSourceSelectResult();
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String norranexPrimaryKey, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> packedQueries) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }


    /**
     * Tries a long first, then a double, and otherwise keeps the text: 42 becomes Long 42, 4.5
     * fails the long parse and becomes Double 4.5, and abc stays the String abc. The order matters
     * because every long text also parses as a double, and the resulting type decides whether
     * DynamoDbHelper writes a number or a string attribute.
     */
    private static Object typifyValue(String in)
    {
        Object out = in;
        try
        {
            out = Long.parseLong(in);
        } catch (final NumberFormatException e)
        {
            try
            {
                out = Double.parseDouble(in);
            } catch (final NumberFormatException ignored)
            {
            }
        }
        return out;
    }


    /**
     * Each where item must use the AND comparator, otherwise the whole filter fails with
     * IllegalArgumentException; items are combined into one map keyed by field id, so a second
     * item on the same field replaces the first.
     */
    private Map<String,Condition> createFilterFromWhereItems(List<WhereItem> items) {
        Map<String,Condition> map = new HashMap<>();
        for (WhereItem item : items) {
            if (!"AND".equals(item.getComparator())) {
                throw new IllegalArgumentException("Unsupported comparator. Support only AND for now");
            }

            Condition condition = new Condition();
            ComparisonOperator op = null;
            // Only the five comparison conditions are mapped, to EQ, LT, LE, GT and GE; any other
            // condition throws IllegalArgumentException.
            switch (item.getCondition()) {
                case EQUALS:
                    op = ComparisonOperator.EQ;
                    condition = condition.withComparisonOperator(op);
                    break;
                case LESS:
                    op = ComparisonOperator.LT;
                    condition = condition.withComparisonOperator(op);
                    break;
                case LESS_OR_EQUAL:
                    op = ComparisonOperator.LE;
                    condition = condition.withComparisonOperator(op);
                    break;
                case GREATER:
                    op = ComparisonOperator.GT;
                    condition = condition.withComparisonOperator(op);
                    break;
                case GREATER_OR_EQUAL:
                    op = ComparisonOperator.GE;
                    condition = condition.withComparisonOperator(op);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported where clause");
            }

            // The compared value is read from the query var named single. Example: an item on
            // field speed with GREATER and single 30 yields key speed with operator GT and one
            // number attribute 30.
            Object value = typifyValue(item.getQueryVars().get("single"));

            // Exactly one value is attached, which fits the five single-value operators above.
            condition = condition.withAttributeValueList(
                    DynamoDbHelper.attributeFromObject(value)
            );

            map.put(item.getField().getId(), condition);
        }
        return map;
    }
}
