/*
 * A screen for choosing between live device location and one of a list of saved addresses, then
 * saving that choice into app preferences. The checkbox decides the mode: checking it clears the
 * selected address and waits for a location fix, while unchecking it selects a saved address or
 * opens the search dialog. Picking, adding or deleting an address feeds back into the checkbox
 * through onCustomAddressChanged. Setup follows the lifecycle: prefs are loaded in onCreate, views
 * in onCreateView, and the adapter and listeners in onActivityCreated. Location updates run only
 * between onResume and onPause.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.location.CurrentLocationProvider;
import com.solrafen.norranex.application.location.OnLocationUpdatedListener;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.List;

public class LocationSettingsFragment extends Fragment implements OnLocationUpdatedListener,
        CustomLocationDialog.CustomLocationDialogListener {

    /**
     * The latest fix from the provider and its reverse-geocoded address; they are saved only in
     * current-location mode.
     */
    private Location currentLocation;
    private Address currentAddress;

    Button addLocationButton;

    Button saveLocationButton;

    TextView locationText;

    ProgressBar locationProgressBar;

    ViewGroup locationResultPanel;

    CheckBox useCurrentLocationCheckbox;

    TextView currentLocationTitle;

    ListView addressList;

    private AppPrefs appPrefs;
    private CurrentLocationProvider locationProvider;
    /**
     * Mirrors the checkbox and is read by the save button to choose which source to store.
     */
    private boolean useCurrentLocation;
    private AddressAdapter addressAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dereferences the app module directly, so this screen requires the module to exist.
        appPrefs = NorranexApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_location_settings_layout, container, false);
        addLocationButton = (Button) view.findViewById(R.id.add_location_button);
        saveLocationButton = (Button) view.findViewById(R.id.save_location_button);
        locationText = (TextView) view.findViewById(R.id.current_location_result_text);
        locationProgressBar = (ProgressBar) view.findViewById(R.id.current_location_result_progress);
        locationResultPanel = (ViewGroup) view.findViewById(R.id.current_location_result);
        useCurrentLocationCheckbox = (CheckBox) view.findViewById(R.id.checkBox);
        currentLocationTitle = (TextView) view.findViewById(R.id.current_location_title);
        addressList = (ListView) view.findViewById(R.id.custom_location_list);

        localize();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        // The adapter is filled before the checkbox is set up, because setUseCurrentLocation reads
        // and changes the adapter's selection.
        addressAdapter = new AddressAdapter(activity);
        addressAdapter.add(appPrefs.getAddresses());

        locationProvider = new CurrentLocationProvider(activity);
        locationProvider.addLocationUpdateListener(this);

        useCurrentLocation = appPrefs.getUseCurrentLocation();
        useCurrentLocationCheckbox.setChecked(useCurrentLocation);
        // Called explicitly because the listener is not attached yet, so the setChecked call above
        // fired no callback; when unchecked and no address is saved, this opens the search dialog
        // at startup.
        setUseCurrentLocation(useCurrentLocation);
        useCurrentLocationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUseCurrentLocation(isChecked);
            }
        });

        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressAddDialog();
            }
        });

        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Address address;
                Location location = null;
                // The location and address picked here are stored as the app's location, which a
                // saved address keeps until the current location is used again.
                if (useCurrentLocation) {
                    location = currentLocation;
                    address = currentAddress;
                } else {
                    // In saved-address mode, a Location is built from the address coordinates and
                    // tagged with the network provider.
                    address = addressAdapter.getCheckedAddress();
                    if(address != null) {
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLatitude(address.getLatitude());
                        location.setLongitude(address.getLongitude());
                    }
                }
                // Nothing is written while there is no location, such as before the first fix or
                // with no selected address; the mode is still handed to the provider and the
                // screen closes.
                if (location != null) {
                    appPrefs.setCurrentLocation(location);
                    appPrefs.setCurrentAddress(address);
                }
                NorranexApplication.getInstance().getAppModule().getLocationProvider().setUseCurrentLocation(useCurrentLocation);
                getActivity().finish();
            }
        });

        addressList.setAdapter(addressAdapter);
        addressList.setItemsCanFocus(false);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                // Selecting an address unchecks the checkbox, whose listener switches to
                // saved-address mode; that path keeps the selection and sets the checkbox to the
                // same value again, which fires nothing further.
                Address address = addressAdapter.getItem(position);
                addressAdapter.setCheckedAddress(address);
                onCustomAddressChanged(address);
            }
        });
        registerForContextMenu(addressList);

        // A previously saved address is preselected and shown as the result, which also enables
        // saving.
        Address savedAddress = appPrefs.getCurrentAddress();
        if(savedAddress != null) {
            addressAdapter.setCheckedAddress(savedAddress);
            onLocationSearchCompleted(savedAddress);
        }

        applyActionBarStyle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts location updates here and stops them in onPause, so fixes arrive only while the
        // screen is visible.
        locationProvider.onStartUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationProvider.onStopUpdate();
    }

    private void localize() {
        currentLocationTitle.setText(Utils.getLocalString("currentLocation"));
        addLocationButton.setText((Utils.getLocalString("chooseLocationaddLocationButton")));
        saveLocationButton.setText(Utils.getLocalString("saveButton", "Save"));
    }

    private void setUseCurrentLocation(boolean isChecked) {
        useCurrentLocation = isChecked;
        if(isChecked) {
            onLocationSearchStarted();
            addressAdapter.setCheckedAddress(null);
        } else {
            onLocationSearchCanceled();
            setUseConstantLocation();
        }
    }

    /**
     * Falls back to the top list entry, and to the search dialog when the list is empty.
     */
    private void setUseConstantLocation() {
        Address address = addressAdapter.getCheckedAddress();
        if (address == null) {
            address = addressAdapter.getFirstAddress();
            if (address != null) {
                addressAdapter.setCheckedAddress(address);
                onCustomAddressChanged(address);
            } else {
                showAddressAddDialog();
            }
        } else {
            onCustomAddressChanged(address);
        }
    }

    private void onLocationSearchCompleted(Address address) {
        locationProgressBar.setVisibility(View.GONE);
        locationText.setText(LocationUtils.addressToString(address));
        saveLocationButton.setEnabled(true);
    }

    private void onLocationSearchStarted() {
        locationResultPanel.setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.VISIBLE);
        locationText.setText(Utils.getLocalString("determiningText"));
        saveLocationButton.setEnabled(false);
    }

    private void onLocationSearchCanceled() {
        locationResultPanel.setVisibility(View.GONE);
        saveLocationButton.setEnabled(true);
    }

    private void addAddress(Address address) {
        addressAdapter.add(address);
        addressAdapter.setCheckedAddress(address);
        appPrefs.addAddress(address);
        onCustomAddressChanged(address);
    }

    /**
     * If the deleted item was the selected one, the adapter moves the selection to the first item,
     * or to null when the list is empty; a null selection re-checks the checkbox and starts a
     * location search.
     */
    private void deleteAddress(Address address) {
        addressAdapter.remove(address);
        appPrefs.deleteAddress(address);
        onCustomAddressChanged(addressAdapter.getCheckedAddress());
    }

    @Override
    public void onCustomLocationDialogAddressSelected(Address address) {
        addAddress(address);
    }

    private void onCustomAddressChanged(Address address) {
        // CompoundButton only fires its listener when the state actually changes, so calling this
        // with the current state triggers nothing.
        useCurrentLocationCheckbox.setChecked(address == null);
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Each fix overwrites the stored pair and updates the result text, even in saved-address
        // mode while the panel is hidden.
        Address address = LocationUtils.getAddressByLocation(location);
        this.currentLocation = location;
        this.currentAddress = address;

        onLocationSearchCompleted(address);
    }

    @Override
    public void onError(Throwable throwable) {

    }

    private void showAddressAddDialog() {
        CustomLocationDialog dialog = new CustomLocationDialog(getActivity());
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the one matched in onContextItemSelected.
        menu.add(0, 1, 1, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1:
                // The menu info carries the position of the long-pressed list row.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                deleteAddress(addressAdapter.getItem(info.position));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps a newest-first list of addresses with no duplicates, plus one selected address whose
     * row shows the image marker.
     */
    public static class AddressAdapter extends ArrayAdapter<Address> {

        private Address checkedAddress;

        AddressAdapter(Context context) {
            super(context, R.layout.custom_location_list_item, R.id.textView);
        }

        @Override
        public void add(Address address) {
            // Duplicates are judged by toString equality, and each new item goes to the top, so a
            // list loaded from prefs appears in reverse order.
            if(!contain(address)) {
                super.insert(address, 0);
            }
        }

        public void add(List<Address> addresses) {
            for (Address address : addresses) {
                add(address);
            }
        }

        @Override
        public void remove(Address object) {
            super.remove(object);
            // Removing the selected address moves the selection, so the selection never points at
            // a missing row.
            if (isAddressEquals(object, checkedAddress)) {
                setCheckedAddress(getFirstAddress());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the item layout and fills the text with toString; the text is
            // then overwritten with the formatted address.
            View view = super.getView(position, convertView, parent);

            TextView text = (TextView) view.findViewById(R.id.textView);
            Address address = getItem(position);
            text.setText(LocationUtils.addressToString(address));
            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

            if (isAddressEquals(checkedAddress, address)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        Address getCheckedAddress() {
            return checkedAddress;
        }

        void setCheckedAddress(Address address) {
            // An address not in the list is ignored and the old selection stays; observers are
            // notified either way, so the marker is redrawn.
            if (address == null) {
                checkedAddress = null;
            } else if (contain(address)) {
                checkedAddress = address;
            }
            notifyDataSetChanged();
        }

        Address getFirstAddress() {
            return isEmpty() ? null : getItem(0);
        }

        boolean isAddressEquals(Address address1, Address address2) {
            // Two nulls compare unequal, so a null selection marks no row.
            return address1 != null && address2 != null && address1.toString().equals(address2.toString());
        }

        public boolean contain(Address address) {
            int count = getCount();
            // A linear scan, so each add costs O(n) and a bulk add costs O(n²).
            for (int i = 0; i < count; i++) {
                if (isAddressEquals(getItem(i), address)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Theme styling is skipped when no theme is set, but navigation, the options menu and the
     * title are always applied.
     */
    private void applyActionBarStyle() {
        ActionBarPresenter actionBar = NorranexApplication.getInstance().getAppModule().getActionBarPresenter();
        AppTheme theme = NorranexApplication.getAppTheme();
        Activity activity = getActivity();
        if (theme != null) {
            actionBar.applyStyle(activity, theme);
        }
        actionBar.applyNavigation(activity, true);
        setHasOptionsMenu(true);
        actionBar.setTitle(activity,
                Utils.getLocalString(activity, "chooseLocationTitle", R.string.chooseLocationTitle));
    }

}
