/*
 * Static lookups over the relationships that a DataSource exposes, with data sources fetched by id
 * from the application Config. getCommonRelationship finds a relationship between two different
 * sources, and the list helpers pick out the relationships or id fields where a source takes the
 * parent or child role.
 */
package com.solrafen.norranex.database.relationship;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationshipUtils {

    /**
     * Returns null for equal ids before the config is touched. Otherwise it resolves both ids and
     * delegates, and the other overload returns null if either lookup gave null.
     */
    public static Relationship getCommonRelationship(int dataSourceId, int fieldDataSourceId) {
        if (dataSourceId == fieldDataSourceId) {
            return null;
        }

        Config config = NorranexApplication.getConfig();

        DataSource dataSource = config.getDataSourceById(dataSourceId);
        DataSource fieldDataSource = config.getDataSourceById(fieldDataSourceId);

        return getCommonRelationship(dataSource, fieldDataSource);
    }

    /**
     * Returns the first relationship in dataSource's list whose parent id equals formDataSource's
     * id; the child side is not compared. For example, source 5 with relationships parented by 3
     * and 7, asked about source 7, returns the second relationship, and returns null when none
     * matches.
     */
    public static Relationship getCommonRelationship(DataSource dataSource, DataSource formDataSource) {
        if (dataSource == null || formDataSource == null
                || dataSource.getId() == formDataSource.getId()) {
            return null;
        }

        for (Relationship r : dataSource.getRelationships()) {
            if (formDataSource.getId() == r.getParentDataSourceId()) {
                return r;
            }
        }

        return null;
    }

    /**
     * Adds the id field from whichever side this source occupies, testing the child side first, so
     * a relationship with both sides on this source adds only its child field. Relationships on
     * neither side add nothing, and duplicates are kept.
     */
    public static List<String> getFieldsWithRelations(DataSource dataSource) {
        if (dataSource == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();
        for (Relationship r : dataSource.getRelationships()) {
            if (r.getChildDataSourceId() == dataSource.getId()) {
                result.add(r.getChildIdField());
            } else if (r.getParentDataSourceId() == dataSource.getId()) {
                result.add(r.getParentIdField());
            }
        }

        return result;
    }

    /**
     * For null input the result is the immutable Collections.emptyList; otherwise it is a new
     * ArrayList that holds only the relationships where this source is the parent.
     */
    public static List<Relationship> getChildRelationships(DataSource dataSource) {
        if (dataSource == null) {
            return Collections.emptyList();
        }

        List<Relationship> result = new ArrayList<Relationship>();
        for (Relationship r : dataSource.getRelationships()) {
            if (r.getParentDataSourceId() == dataSource.getId()) {
                result.add(r);
            }
        }

        return result;
    }
}
