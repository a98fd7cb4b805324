/*
 * Holds a configured server search, made of where items and request params, and resolves the
 * "<name>" tags in them against filter values stored per key. Callers fill a key's value map
 * through getSearchFilterValues or setSearchFilterValues. replaceVariables then builds a new
 * instance whose items and params carry those values, with user and device tags also resolved;
 * strict resolution drops what it can't resolve, and loose resolution keeps it. isFilterReady
 * checks a loose resolution against the search filter mode, and assignToQuery puts a strict
 * resolution into a query.
 */
package com.solrafen.norranex.utils;

import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerSearchConditions {

    /**
     * Map key used in place of a null key, so a null key and the string "null" share one value
     * map.
     */
    private static String KEY_PLACEHOLDER_NULL = "null";

    /**
     * fromInt maps the int codes to modes; any other code throws IllegalArgumentException.
     */
    enum SearchFilterMode {
        ALL_NOT_REQUIRED(0),
        ALL_REQUIRED(1),
        AT_LEAST_ONE_REQUIRED(2),
        CUSTOM(3);

        public final int value;

        SearchFilterMode(int value) {
            this.value = value;
        }

        public static SearchFilterMode fromInt(int value) {
            switch (value) {
                case 0:
                    return ALL_NOT_REQUIRED;
                case 1:
                    return ALL_REQUIRED;
                case 2:
                    return AT_LEAST_ONE_REQUIRED;
                case 3:
                    return CUSTOM;
            }
            throw new IllegalArgumentException();
        }
    }


    public List<WhereItem> whereItems = new ArrayList<>();
    public List<ServerRequestParam> requestParams = new ArrayList<>();

    /**
     * Carried over unchanged into every resolved copy.
     */
    public boolean isAlwaysApply = false;

    private SearchFilterMode searchFilterMode = SearchFilterMode.ALL_NOT_REQUIRED;

    /**
     * Filter values by key, each map going from tag name to value; transient, so it is left out
     * when the object is serialized, and resolved copies start with an empty map of their own.
     */
    private transient Map<String, HashMap<String, SValue>> values = new HashMap<>();


    public void setSearchFilterMode(SearchFilterMode searchFilterMode) {
        this.searchFilterMode = searchFilterMode;
    }

    public HashMap<String, SValue> getSearchFilterValues() {
        return getSearchFilterValues(null);
    }

    /**
     * Creates and stores an empty map the first time a key is asked for, so callers can fill the
     * returned map in place and replaceVariables will see it.
     */
    public HashMap<String, SValue> getSearchFilterValues(String key) {
        HashMap<String, SValue> filter = getValues(key);
        if (filter == null) {
            filter = new HashMap<>();
            addValues(key, filter);
        }
        return filter;
    }

    public void clearValues() {
        values.clear();
    }

    private HashMap<String, SValue> getValues(String key) {
        String k = key == null ? KEY_PLACEHOLDER_NULL : key;
        return values.get(k);
    }

    private void addValues(String key, HashMap<String, SValue> filter) {
        String k = key == null ? KEY_PLACEHOLDER_NULL : key;
        values.put(k, filter);
    }


    /**
     * With no map yet for the key, the given map itself is stored, so later changes to it show
     * through; otherwise its entries are merged in, overwriting same names.
     */
    public void setSearchFilterValues(HashMap<String, SValue> searchFilterValues, String key) {
        HashMap<String, SValue> values = getValues(key);
        if (values == null) {
            addValues(key, searchFilterValues);
        } else {
            values.putAll(searchFilterValues);
        }
    }


    /**
     * Strict: anything whose tag has no usable value is left out of the result.
     */
    public ServerSearchConditions replaceVariables(String key) {
        return replaceVariables(key, true);
    }


    private ServerSearchConditions replaceVariables(String key, boolean strict) {
        // Only the resolved lists and the two settings are filled on the copy; its values map
        // stays empty.
        ServerSearchConditions result = new ServerSearchConditions();
        result.isAlwaysApply = isAlwaysApply;
        result.searchFilterMode = searchFilterMode;

        // A null list leaves the copy's empty list in place.
        if (requestParams != null) {
            result.requestParams = replaceRequestParams(key, strict, requestParams);
        }

        if (whereItems != null) {
            result.whereItems = replaceSearchFilter(key, strict, whereItems);
        }

        return result;
    }

    /**
     * Example: source "<size>", with size mapped to a value whose text is "10", becomes a copy
     * with value "10". With no map for the key, or with an empty value, strict drops the param and
     * loose keeps the original unchanged.
     */
    private List<ServerRequestParam> replaceRequestParams(String key, boolean strict, List<ServerRequestParam> requestParam) {
        HashMap<String, SValue> filter = getValues(key);
        List<ServerRequestParam> res = new ArrayList<>();
        for (ServerRequestParam item : requestParam) {
            // User and device tags are resolved into a local source, so the configured param keeps
            // its tags for the next resolution.
            String valueSource = UserLoginInfo.replaceUserTags(item.getValueSource(), NorranexApplication.getInstance().getUserInfo());
            valueSource = Utils.replaceDeviceTags(valueSource);

            String filterName = parseFilter(valueSource);
            if (org.apache.commons.lang3.StringUtils.isEmpty(filterName)) {
                // A source with no tag left after user and device replacement is its own value.
                ServerRequestParam copy = new ServerRequestParam(item.getName(), valueSource, item.isRequired());
                copy.setValue(valueSource);
                res.add(copy);
            } else if (filter == null) {
                if (!strict) {
                    res.add(item);
                }
            } else {
                SValue value = filter.get(filterName);
                if (value != null && !value.isEmpty()) {
                    ServerRequestParam copy = new ServerRequestParam(item.getName(), valueSource, item.isRequired());
                    copy.setValue(value.getTextValue());
                    res.add(copy);
                } else if (!strict) {
                    res.add(item);
                }
            }
        }
        return res;
    }


    /**
     * A true value drops unresolved items; false keeps them as copies with empty values.
     */
    private List<WhereItem> replaceSearchFilter(String key, boolean strict, List<WhereItem> search) {
        HashMap<String, SValue> filter = getValues(key);
        ArrayList<WhereItem> res = new ArrayList<>();
        for (WhereItem item : search) {
            // Location items carry two query vars, location and distance, and are resolved apart
            // from single-value items.
            if (item.getField().getFieldType().equals("location")) {
                String val = item.getQueryVarValue("location");
                // The user location tag is filled from the application's current position, and the
                // configured distance is kept as it is. Without a position, loose mode keeps the
                // original item rather than an empty copy.
                if (val.contains("<user.location>")) {
                    Location location = NorranexApplication.getInstance().getLocation();
                    if (location != null) {
                        String lat = String.valueOf(location.getLatitude()).replace(",", ".");
                        String lng = String.valueOf(location.getLongitude()).replace(",", ".");
                        HashMap<String, String> vals = new HashMap<>();
                        vals.put("location", String.format("%s,%s", lat, lng));
                        vals.put("distance", item.getQueryVarValue("distance"));
                        res.add(new WhereItem(item.getField(), item.getCondition(), vals, item.getComparator()));
                    } else if (!strict) {
                        res.add(item);
                    }
                } else {
                    String filterName = parseFilter(val);
                    if (filter == null || !filter.containsKey(filterName)) {
                        if (!strict) {
                            res.add(copyItemWithEmptyValue(item));
                        }
                    } else {
                        // A value that is not a location is handled like a missing one.
                        if (!(filter.get(filterName) instanceof SLocationValue)) {
                            if (!strict) {
                                res.add(copyItemWithEmptyValue(item));
                            }
                        } else {
                            SLocationValue locationValue = (SLocationValue) filter.get(filterName);
                            if (locationValue == null || locationValue.isEmpty()) {
                                if (!strict) {
                                    res.add(copyItemWithEmptyValue(item));
                                }
                            } else {
                                String lat = String.valueOf(locationValue.getLatitude()).replace(",", ".");
                                String lng = String.valueOf(locationValue.getLongitude()).replace(",", ".");
                                String dval = item.getQueryVarValue("distance");
                                // The distance may itself be a tag, looked up in the same map; an
                                // empty or missing value leaves no distance. Example: location
                                // "<loc>" set to 1.5/2.5 and distance "<km>" set to "10" give
                                // location "1.5,2.5" and distance "10".
                                String dvalName = parseFilter(dval);
                                if (org.apache.commons.lang3.StringUtils.isNotBlank(dvalName)) {
                                    SValue distFilter = filter.get(dvalName);
                                    dval = distFilter == null || distFilter.isEmpty() ? null : distFilter.getTextValue();
                                }
                                // Without a distance the location item is dropped even when strict
                                // is false.
                                if (org.apache.commons.lang3.StringUtils.isNotBlank(dval)) {
                                    HashMap<String, String> vals = new HashMap<>();
                                    vals.put("location", String.format("%s,%s", lat, lng));
                                    vals.put("distance", dval);
                                    res.add(new WhereItem(item.getField(), item.getCondition(), vals, item.getComparator()));
                                }
                            }
                        }
                    }
                }
            } else {
                String val = item.getQuerySingleVarValue();
                if (val != null) {
                    // User and device tags are replaced first, so a tag that resolves to plain
                    // text is used as a literal value.
                    val = UserLoginInfo.replaceUserTags(val, NorranexApplication.getInstance().getUserInfo());
                    val = Utils.replaceDeviceTags(val);
                    String filterName = parseFilter(val);
                    if (filter == null || !filter.containsKey(filterName)) {
                        // a plain value without a tag is used as is; an unresolved tag yields an empty copy
                        if (filterName == null && (!strict || !val.isEmpty())) {
                            res.add(new WhereItem(item.getField(), item.getCondition(), val, item.getComparator()));
                        } else if (!strict) {
                            res.add(copyItemWithEmptyValue(item));
                        }
                    } else {
                        SValue filterValue = filter.get(filterName);
                        if (filterValue == null || filterValue.isEmpty()) {
                            if (!strict) {
                                res.add(copyItemWithEmptyValue(item));
                            }
                        } else {
                            if (filterValue instanceof SListValue) {
                                SListValue listValue = (SListValue) filterValue;
                                // A list of n values becomes n + 2 items: an opening bracket, one
                                // item per value joined by OR, and a closing bracket, both
                                // brackets taking the item's comparator. ["a","b"] gives ( field a
                                // OR field b ).
                                if (!listValue.getData().isEmpty()) {
                                    res.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", item.getComparator()));
                                    for (String v : listValue.getData()) {
                                        res.add(new WhereItem(item.getField(), item.getCondition(), v, "OR"));
                                    }
                                    res.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", item.getComparator()));
                                } else {
                                    if (!strict) {
                                        res.add(copyItemWithEmptyValue(item));
                                    }
                                }
                            } else {
                                String v;
                                // Calendar values are sent as UTC text in the value's own format.
                                if (filterValue instanceof SCalendarValue) {
                                    SCalendarValue calendarValue = (SCalendarValue) filterValue;
                                    v = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
                                } else {
                                    v = filterValue.getTextValue();
                                }

                                res.add(new WhereItem(item.getField(), item.getCondition(), v, item.getComparator()));
                            }
                        }
                    }
                } else if (!strict) {
                    res.add(copyItemWithEmptyValue(item));
                }
            }
        }
        // Wraps the whole non-empty result in one bracketed group joined with AND, so it combines
        // with other conditions as a unit; an empty result stays empty, with no brackets.
        if (!res.isEmpty()) {
            res.add(0, new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            res.add(res.size(), new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }
        return res;
    }

    private WhereItem copyItemWithEmptyValue(WhereItem item) {
        // Keeps the query var keys and blanks every value on a new map, so the original item is
        // unchanged; the required flag is copied as well.
        HashMap<String, String> newQueryVars = new HashMap<>(item.getQueryVars());
        for (Map.Entry<String, String> entry : newQueryVars.entrySet()) {
            entry.setValue("");
        }
        WhereItem whereItem = new WhereItem(item.getField(), item.getCondition(), newQueryVars, item.getComparator());
        whereItem.setRequired(item.isRequired());
        return whereItem;
    }


    /**
     * Returns the text between the angle brackets of a value like "<name>"; "<>" and untagged text
     * give null.
     */
    private String parseFilter(String val) {
        return val.startsWith("<") && val.endsWith(">")
                && val.length() > 2 ? val.substring(1, val.length() - 1) : null;
    }

    /**
     * Lists each tag name used by the where items' query vars and then by the params, keeping
     * duplicates.
     */
    public List<String> getVariables() {
        ServerSearchConditions temp = new ServerSearchConditions();
        if (whereItems != null) {
            temp.whereItems.addAll(whereItems);
        }
        if (requestParams != null) {
            temp.requestParams.addAll(requestParams);
        }
        // The params are read from the loose resolution, where user and device tags are
        // resolved; the where items are read as configured.
        List<ServerRequestParam> resolvedParams = temp.replaceVariables(null, false).requestParams;
        List<String> result = new ArrayList<>();
        for (WhereItem item : temp.whereItems) {
            for (String qk : item.getQueryVars().keySet()) {
                String val = item.getQueryVarValue(qk);
                if (val != null) {
                    String varName = parseFilter(val);
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(varName)) {
                        result.add(varName);
                    }
                }
            }
        }
        for (ServerRequestParam r : resolvedParams) {
            String varName = parseFilter(r.getValueSource());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(varName)) {
                result.add(varName);
            }
        }
        return result;
    }

    public boolean isFilterReady(String key) {
        boolean res;
        // Readiness is judged on a loose resolution, so unresolved items stay in the lists to be
        // checked instead of being dropped.
        ServerSearchConditions temp = replaceVariables(key, false);
        // AT_LEAST_ONE_REQUIRED starts false and ORs the items, so it needs one ready item. The
        // other modes start true and AND the items. With ALL_NOT_REQUIRED the items are not
        // checked at all.
        switch (searchFilterMode) {
            case AT_LEAST_ONE_REQUIRED:
                res = false;
                break;// we break "switch"
            default:
                res = true;
        }
        SearchFilterMode mode = temp.searchFilterMode;
        List<WhereItem> whereItems = temp.whereItems;
        List<ServerRequestParam> requestParams = temp.requestParams;

        if (mode != SearchFilterMode.ALL_NOT_REQUIRED) {
            for (WhereItem item : whereItems) {
                if (item.isServiceItem()) {
                    continue;
                }
                switch (mode) {
                    case ALL_NOT_REQUIRED:
                        break;
                    case ALL_REQUIRED:
                        res &= item.isReadyForSearch(false);
                        break;
                    case AT_LEAST_ONE_REQUIRED:
                        res |= item.isReadyForSearch(false);
                        break;
                    // CUSTOM passes true to each item's check, while ALL_REQUIRED and
                    // AT_LEAST_ONE_REQUIRED pass false.
                    case CUSTOM:
                        res &= item.isReadyForSearch(true);
                }
            }
        }
        // Params are checked only when the items passed; every param must be ready, and the loop
        // stops at the first one that is not.
        if (res) {
            if (requestParams != null && !requestParams.isEmpty()) {
                for (ServerRequestParam param : requestParams) {
                    res &= param.isReady();
                    if (!res) {
                        break;
                    }
                }
            }
        }
        return res;
    }


    /**
     * Puts a strict resolution for the key into the given query and returns that same query.
     */
    public SelectDataQuery assignToQuery(String key, SelectDataQuery query) {
        ServerSearchConditions conditions = replaceVariables(key);
        query.setRequestParams(conditions.requestParams);
        query.setWhereItems(conditions.whereItems);
        return query;
    }
}
