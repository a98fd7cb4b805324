/*
 * Filter values are stored and read per key, so each form copy sets, reads and checks readiness
 * with its own key; clearFilterValues alone takes no key.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A control whose data-source query is filtered by values from the form. The variables are the
 * "<name>" tags of its filter; the values filled for them are kept per key (one per form copy).
 */
public interface ServerFilteredControl {

    void setFilterValues(HashMap<String, SValue> values, String key);

    HashMap<String, SValue> getFilterValues(String key);

    List<String> getFilterVariables();

    boolean isFilterReady(String key);

    void clearFilterValues();
}
