/*
 * Each instance wraps its own private SharedPreferences file and writes single values straight
 * through it with apply, so writes are asynchronous. List values go through ObjectProperty with
 * the shared Gson: saved addresses, per-control input histories and synchronized data source ids.
 * Location and Address values go through toString and fromString, which marshal a Parcel and wrap
 * the bytes in Base64. The constructor stamps fresh preferences with the implementation version.
 */
package com.solrafen.norranex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences of one app and user (the key is "<appId>_<userId>"). Location and addresses are kept
 * as their marshalled parcels in Base64, in the same way AppLoadRequest travels in intents.
 */
public class AppPrefs extends VersionedPrefs {

    /**
     * Only names the preferences file and is handed back by getKey.
     */
    private final String key;
    private final SharedPreferences preferences;
    private final ObjectProperty<List<String>> addresses;
    private final ObjectProperty<List<Long>> synchronizedLocalDataSources;
    /**
     * One Gson shared by every ObjectProperty of this instance, including the history properties
     * made on demand.
     */
    private final Gson gson = new Gson();

    public AppPrefs(Context context, String key) {
        this.key = key;
        // Each app and user pair gets its own file, named "appPrefs_" plus the key.
        this.preferences = context.getSharedPreferences("appPrefs_" + key, Context.MODE_PRIVATE);
        this.addresses = new ObjectProperty<>(this, gson, "addresses", new TypeToken<List<String>>() {});
        this.synchronizedLocalDataSources = new ObjectProperty<>(this, gson, "synchronizedLocalDataSources", new TypeToken<List<Long>>() {});
        // New preferences start at the current version, so no migration runs on them.
        if (getCurrentVersion() == -1) {
            setCurrentVersion(getImplementationVersion());
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return preferences;
    }

    @Override
    public int getImplementationVersion() {
        // The version the constructor writes into new preferences.
        return 4;
    }

    /**
     * Never null: with none saved, a location at latitude and longitude 0, which the location
     * strategies read as "no location".
     */
    public Location getCurrentLocation() {
        // The bytes are read with Location.CREATOR, so they must have been written by toString
        // from a Location.
        Location location = fromString(preferences.getString("currentLocation", null), Location.CREATOR);
        return location != null ? location : new Location("");
    }

    public void setCurrentLocation(Location location) {
        // A null location becomes a null string, which SharedPreferences treats as removing the
        // key; the getter then returns the placeholder again.
        preferences.edit().putString("currentLocation", toString(location)).apply();
    }

    /**
     * Null when none is saved.
     */
    public Address getCurrentAddress() {
        return fromString(preferences.getString("currentAddress", null), Address.CREATOR);
    }

    public void setCurrentAddress(Address address) {
        preferences.edit().putString("currentAddress", toString(address)).apply();
    }

    /**
     * Decodes each saved string back to an Address, in saved order; a null passed to addAddress
     * comes back as a null entry.
     */
    public List<Address> getAddresses() {
        List<Address> result = new ArrayList<>();
        for (String address : getStoredAddresses()) {
            result.add(fromString(address, Address.CREATOR));
        }
        return result;
    }

    public void addAddress(Address address) {
        // The whole list is read, changed and saved back as one value.
        List<String> stored = getStoredAddresses();
        stored.add(toString(address));
        addresses.set(stored);
    }

    public void deleteAddress(Address address) {
        List<String> stored = getStoredAddresses();
        // Matching is by encoded string, so only an address whose parcel bytes equal a stored one
        // is removed, and List.remove drops only the first such entry.
        stored.remove(toString(address));
        addresses.set(stored);
    }

    public String getDistanceUnit() {
        return preferences.getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(String distanceUnit) {
        preferences.edit().putString("distanceUnit", distanceUnit).apply();
    }

    public boolean getUseCurrentLocation() {
        return preferences.getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(boolean useCurrentLocation) {
        preferences.edit().putBoolean("useCurrentLocation", useCurrentLocation).apply();
    }

    public int getFormSubmissionCount(String formId) {
        // One counter per form, under "formSubmissionCount_" plus the form id; a form never
        // counted gives 0.
        return preferences.getInt("formSubmissionCount_" + formId, 0);
    }

    public void setFormSubmissionCount(String formId, int count) {
        preferences.edit().putInt("formSubmissionCount_" + formId, count).apply();
    }

    /**
     * True only on the first call: the call itself marks the community tab as opened.
     */
    public boolean isCommunityTabFirstOpened() {
        // Because the read also writes false, a second check during the same opening already
        // returns false.
        boolean firstOpened = preferences.getBoolean("communityTabFirstOpened", true);
        if (firstOpened) {
            preferences.edit().putBoolean("communityTabFirstOpened", false).apply();
        }
        return firstOpened;
    }

    public boolean isAcceptedCookies() {
        return preferences.getBoolean("acceptedCookies", false);
    }

    public void setAcceptedCookies(boolean acceptedCookies) {
        preferences.edit().putBoolean("acceptedCookies", acceptedCookies).apply();
    }

    /**
     * True once the user has accepted or declined cookies.
     */
    public boolean isChoosedCookies() {
        // Tests for the key, not its value, so a saved false still counts as a choice, which
        // isAcceptedCookies alone cannot tell apart from unset.
        return preferences.contains("acceptedCookies");
    }

    /**
     * The control's input history; never null.
     */
    public List<String> getHistoryForControl(String controlId) {
        // historyProperty builds a new ObjectProperty on each call, keyed "history_" plus the
        // control id, so every control's list is stored separately.
        List<String> stored = historyProperty(controlId).get();
        return stored != null ? stored : new ArrayList<String>();
    }

    public void setHistoryForControl(String controlId, List<String> history) {
        historyProperty(controlId).set(history);
    }

    public int getUnfinishedSubmissions() {
        return preferences.getInt("unfinishedSubmissions", 0);
    }

    public void setUnfinishedSubmissions(int unfinishedSubmissions) {
        preferences.edit().putInt("unfinishedSubmissions", unfinishedSubmissions).apply();
    }

    /**
     * Ids of the local data sources whose server data has been copied; never null.
     */
    public List<Long> getSynchronizedLocalDataSources() {
        // LocalDataSourceSynchronizeService adds ids to this list and saves it back through the
        // setter.
        List<Long> result = synchronizedLocalDataSources.get();
        return result != null ? result : new ArrayList<Long>();
    }

    public void setSynchronizedLocalDataSources(List<Long> dataSourceIds) {
        synchronizedLocalDataSources.set(dataSourceIds);
    }

    private ObjectProperty<List<String>> historyProperty(String controlId) {
        return new ObjectProperty<>(this, gson, "history_" + controlId, new TypeToken<List<String>>() {});
    }

    private List<String> getStoredAddresses() {
        List<String> stored = addresses.get();
        // A new empty list stands in when nothing is saved, so addAddress and deleteAddress need
        // no null check.
        return stored != null ? stored : new ArrayList<String>();
    }

    private static String toString(Parcelable value) {
        if (value == null) {
            return null;
        }
        // Writes the value into a pooled Parcel, copies out its raw bytes and encodes them as
        // Base64 without line breaks, so the result fits in one string preference; the parcel is
        // recycled afterwards.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        String result = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        return result;
    }

    private static <T> T fromString(String value, Parcelable.Creator<T> creator) {
        if (value == null) {
            return null;
        }
        // Reverses toString. The Base64 is decoded and the bytes are loaded into a Parcel, then
        // the parcel is rewound to position 0, because unmarshall leaves the position at the end
        // and the creator would otherwise read nothing.
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
