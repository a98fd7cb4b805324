/*
 * A list setting for choosing between kilometres and miles. The keys "Kilometers" and "Miles" are
 * the stored values, and the labels shown for them are localized strings. The Preference framework
 * never persists the value: getValue reads it from AppPrefs, and setValue passes a new value to
 * the location provider and updates the summary. Without an app module, the row only shows the
 * Kilometers label.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DistanceUnitPreference extends ListPreference {

    private AppPrefs appPrefs;
    private final Map<String, String> entries;

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();

        // With persistence off, the shared-preferences copy is never written; getValue reads
        // AppPrefs instead.
        setPersistent(false);

        entries = prepareEntries();

        // Keys and labels come from the same HashMap, whose keySet and values iterate in matching
        // order, so each label lines up with its key; the display order itself is not fixed.
        setEntryValues(entries.keySet().toArray(new String[entries.size()]));
        setEntries(entries.values().toArray(new String[entries.size()]));

        setTitle(Utils.getLocalString("settingsDistanceUnitsHeader"));

        if (appModule == null) {
            setSummary(entries.get("Kilometers"));
        } else {
            appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
            setValue(appPrefs.getDistanceUnit());
            updateSummary();
        }
    }

    private Map<String, String> prepareEntries() {
        Map<String, String> entries = new HashMap<>();
        entries.put("Kilometers",
                Utils.getLocalString("settingsKilometers_Meters", "Kilometers/Meters"));
        entries.put("Miles",
                Utils.getLocalString("settingsMiles_Yards", "Miles/Yards"));
        return entries;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getLocationProvider().setDistanceUnits(value);
            // The summary is the label for the chosen key; a key missing from the map gives a null
            // summary.
            setSummary(getEntriesMap().get(value));
        }
    }

    @Override
    public String getValue() {
        if (appPrefs != null) {
            return appPrefs.getDistanceUnit();
        }
        // With no prefs (no app module), the default key is reported.
        return "Kilometers";
    }

    public Map<String, String> getEntriesMap() {
        return entries;
    }

    /**
     * Re-reads the stored unit so that the summary follows changes made outside this row.
     */
    public void updateSummary() {
        if (appPrefs != null) {
            String distanceUnit = appPrefs.getDistanceUnit();
            setSummary(getEntriesMap().get(distanceUnit));
        }
    }
}
