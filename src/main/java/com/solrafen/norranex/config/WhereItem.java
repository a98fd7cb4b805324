/*
 * Holds one condition of an advanced search: a data field, a condition kind, named string values
 * in queryVars and the comparator that links it to the next condition. Callers fill queryVars
 * under the key constants, check isFullReady or isReadyForSearch, then call getWhereClauseItem,
 * which turns the item into one or two JSON where-entries for the server. Which keys matter
 * depends on the condition: RANGE reads SINGLE and TO, the two distance conditions read DISTANCE,
 * LOCATION and DISTANCE_UNIT, and every other condition reads SINGLE. equals and hashCode cover
 * all five fields, so an item used as a set or map key must not be changed while stored.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereItem implements Serializable {

	private static final long serialVersionUID = 3430783094522535282L;

    /**
     * These are the keys into queryVars. SINGLE also serves as the lower bound for RANGE, and
     * LOCATION is also compared with the field type in getWhereClauseItem.
     */
    public static final String SINGLE = "single";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_UNIT = "distanceUnit";
    public static final String LOCATION = "location";

    /**
     * The comparator joins this item to the next one in the where list, and getWhereClauseItem
     * upper-cases whatever value is set.
     */
    public static final String COMPARATOR_AND = "AND";
    public static final String COMPARATOR_OR = "OR";

    private DataField field = null;
	private AdvancedSearchCondition condition = AdvancedSearchCondition.DEFAULT_VALUE;
	/**
	 * The four-argument constructor replaces this with the caller's own map rather than a copy, so
	 * later changes on either side are seen by both, as they are through getQueryVars.
	 */
	private HashMap<String, String> queryVars = new HashMap<>();
    private String comparator = COMPARATOR_AND;
    private boolean isRequired = false;

    public WhereItem() {
    }

    public WhereItem(DataField field) {
        this.field = field;
        }

    /**
     * Shortcut for single-value conditions: the value is stored under SINGLE.
     */
    public WhereItem(DataField field, AdvancedSearchCondition condition, String queryVarValue, String comparator) {
        this.field = field;
        this.condition = condition;
        this.queryVars.put(SINGLE, queryVarValue);
        this.comparator = comparator;
        }

    public WhereItem(DataField field, AdvancedSearchCondition condition, HashMap<String, String> queryVars, String comparator) {
        this.field = field;
        this.condition = condition;
        this.queryVars = queryVars;
        this.comparator = comparator;
    }

    public DataField getField() {
        return field;
    }

    public void setField(DataField field) {
        this.field = field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public void setCondition(AdvancedSearchCondition condition) {
        this.condition = condition;
    }

    public String getQueryVarValue(String varName) {
        return queryVars.get(varName);
        }

    public String getQuerySingleVarValue() {
        return queryVars.get(SINGLE);
        }

    /**
     * Returns the value previously stored under varName, or null if there was none, as HashMap.put
     * does.
     */
    public String setQueryVarValue(String varName, String value) {
        return queryVars.put(varName, value);
        }

    private String getOperator() {
        return AdvancedSearchCondition.getServerOperator(condition);
    }

    /**
     * Checks that every value the condition needs is non-empty, and unlike isReadyForSearch it
     * also requires DISTANCE_UNIT for the distance conditions. DEFAULT_VALUE is never ready, even
     * when a SINGLE value is present.
     */
    public boolean isFullReady() {
        if (condition.equals(AdvancedSearchCondition.RANGE)) {
            String toValue = queryVars.get(TO);
            String fromValue = queryVars.get(SINGLE);
            return StringUtils.isNotEmpty(toValue) && StringUtils.isNotEmpty(fromValue);
        }
        else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
            String dist = queryVars.get(DISTANCE);
            String location = queryVars.get(LOCATION);
            String distanceUnit = queryVars.get(DISTANCE_UNIT);
            return StringUtils.isNotEmpty(dist) && StringUtils.isNotEmpty(location) && StringUtils.isNotEmpty(distanceUnit);
        } else {
            return !condition.equals(AdvancedSearchCondition.DEFAULT_VALUE) && StringUtils.isNotEmpty(queryVars.get(SINGLE));
        }
    }

    public boolean isServiceItem() {
        // True only for LEFT_BRACKET and RIGHT_BRACKET, which the readiness checks treat like any
        // other non-range condition.
        return condition == AdvancedSearchCondition.LEFT_BRACKET || condition == AdvancedSearchCondition.RIGHT_BRACKET;
    }

    /**
     * Needs field and comparator set, because a null in either throws here. A non-range item gives
     * one entry whose operator comes from getServerOperator, while RANGE gives two entries on the
     * same field. For example, from 10 to 20 yields {>=, 10, AND} and then {<=, 20, comparator},
     * so the pair stays joined and only the second entry links onward.
     */
    public JSONArray getWhereClauseItem() throws JSONException {
        JSONArray res = new JSONArray();

        if (!condition.equals(AdvancedSearchCondition.RANGE)) {
            JSONObject where = new JSONObject();
            where.put("fieldId", field.getId());
            where.put("operator", getOperator());
            where.put("comparator", comparator.toUpperCase());
            res.put(where);
            // Location fields need LOCATION and DISTANCE in queryVars, or this throws. With
            // latitude 51.5, longitude -0.12 and distance 5, the value becomes
            // 51.500000,-0.120000:5, because %f prints six decimals.
            if (field.getFieldType().equals(LOCATION)) {
                SLocationValue loc = LocationUtils.parseLocation(queryVars.get(LOCATION), null);
                String lat = String.format(Locale.US, "%f", loc.getLatitude()).replace(",", ".");
                String lng = String.format(Locale.US, "%f", loc.getLongitude()).replace(",", ".");
                // A decimal comma becomes a point so Double.valueOf can read the distance. A
                // non-numeric distance in kilometers throws NumberFormatException.
                String distance = queryVars.get(DISTANCE).replace(",", ".");
                // the server expects the distance in miles
                if ("Kilometers".equals(queryVars.get(DISTANCE_UNIT))) {
                    distance = String.valueOf(DistanceUtils.km2mi(Double.valueOf(distance)));
                }
                where.put("value", String.format("%s,%s:%s", lat, lng, distance));
            } else {
            where.put("value", queryVars.get(SINGLE));
            }
        } else {
            String fromValue = queryVars.get(SINGLE);
            String toValue = queryVars.get(TO);
            JSONObject lowerBound = new JSONObject();
            lowerBound.put("fieldId", field.getId());
            lowerBound.put("operator", ">=");
            lowerBound.put("value", fromValue);
            // The fixed AND ties the lower bound to the upper bound.
            lowerBound.put("comparator", "AND");
            res.put(lowerBound);

            JSONObject upperBound = new JSONObject();
            upperBound.put("fieldId", field.getId());
            upperBound.put("operator", "<=");
            upperBound.put("value", toValue);
            upperBound.put("comparator", comparator.toUpperCase());
            res.put(upperBound);
        }
        return res;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public HashMap<String, String> getQueryVars() {
        return queryVars;
    }

    /**
     * With considerRequiredFlag set, an item not marked required passes at once whatever its
     * values. Otherwise the rules match isFullReady, except that the distance conditions do not
     * check DISTANCE_UNIT.
     */
    public boolean isReadyForSearch(boolean considerRequiredFlag) {
        if (considerRequiredFlag && !isRequired) return true;
        if (condition.equals(AdvancedSearchCondition.RANGE)) {
            String toValue = queryVars.get(TO);
            String fromValue = queryVars.get(SINGLE);
            return StringUtils.isNotEmpty(toValue) && StringUtils.isNotEmpty(fromValue);
        }
        else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
            String dist = queryVars.get(DISTANCE);
            String location = queryVars.get(LOCATION);
            return StringUtils.isNotEmpty(dist) && StringUtils.isNotEmpty(location);
        } else {
            return !condition.equals(AdvancedSearchCondition.DEFAULT_VALUE) && StringUtils.isNotEmpty(queryVars.get(SINGLE));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WhereItem whereItem = (WhereItem) o;

        if (comparator != null ? !comparator.equals(whereItem.comparator) : whereItem.comparator != null) return false;
        // Condition is compared by reference, so two items match only when they hold the same
        // condition object.
        if (condition != whereItem.condition) return false;
        if (field != null ? !field.equals(whereItem.field) : whereItem.field != null) return false;
        if (queryVars != null ? !queryVars.equals(whereItem.queryVars) : whereItem.queryVars != null) return false;
        return isRequired == whereItem.isRequired();
    }

    @Override
    public int hashCode() {
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        // Entries are combined independent of map iteration order. A null key or null value in queryVars
        // throws here.
        int queryVarsHashcode = 1;
        if(queryVars != null) {
            for (Map.Entry<String, String> e : queryVars.entrySet()) {
                queryVarsHashcode += e.getKey().hashCode() ^ e.getValue().hashCode();
            }
        }
        result = 31 * result + queryVarsHashcode;
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        result = 31 * result + (isRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WhereItem{" +
                "field=" + field +
                ", condition=" + condition +
                ", queryVars=" + queryVars +
                ", comparator='" + comparator + '\'' +
                ", isRequired=" + isRequired +
                '}';
    }
}
