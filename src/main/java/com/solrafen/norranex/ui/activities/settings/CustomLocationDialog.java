/*
 * A dialog that geocodes typed text into up to 10 address matches, lists them, and hands the
 * tapped one to a listener before closing. The search runs only when the keyboard's search action
 * fires. Each search empties the inner adapter and refills it with the new matches. A geocoder
 * IOException is only logged, leaving the previous results in place. The listener is optional and
 * is set after construction, so a selection with no listener simply dismisses the dialog.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class CustomLocationDialog extends AlertDialog {

    private final EditText locationSearchInput;
    private CustomLocationDialogListener listener;

    public CustomLocationDialog(final Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setIcon(null);
        View view = li.inflate(R.layout.location_search_layout, getListView());
        setView(view);

        locationSearchInput = (EditText) view.findViewById(R.id.editText);
        final ListView list = (ListView) view.findViewById(R.id.listView);
        list.setAdapter(new LocationsAdapter(context));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Address address = (Address) adapterView.getAdapter().getItem(position);
                if (listener != null) {
                    listener.onCustomLocationDialogAddressSelected(address);
                }
                dismiss();
            }
        });

        locationSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; returning false for other actions lets
                // the default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        // The second argument caps the number of matches at 10.
                        List<Address> addressesList = LocationUtils.getAddressFromString(locationSearchInput.getText().toString(), 10);
                        LocationsAdapter adapter = (LocationsAdapter) list.getAdapter();
                        adapter.clear();
                        adapter.add(addressesList);
                    } catch (IOException e) {
                        Timber.e(e);
                    }
                    return true;
                }
                return false;
            }
        });

        localize();
    }

    private void localize() {
        locationSearchInput.setHint(Utils.getLocalString("specifyLocationButton"));
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address address);
    }

    /**
     * Holds geocoded addresses and renders each one with the shared address formatter instead of
     * Address.toString.
     */
    public class LocationsAdapter extends ArrayAdapter<Address> {

        public LocationsAdapter(Context context) {
            super(context, R.layout.location_list_item, R.id.textView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;
            if (root == null) {
                // Being a non-static inner class, the adapter can reach the enclosing dialog's
                // inflater here.
                root = getLayoutInflater().inflate(R.layout.location_list_item, parent, false);
            }

            TextView text = (TextView) root.findViewById(R.id.textView);
            text.setText(LocationUtils.addressToString(getItem(position)));

            return root;
        }

        /**
         * Adds items one at a time through ArrayAdapter.add, which by default notifies observers
         * after each item.
         */
        public void add(List<Address> list) {
            for(Address address : list) {
                super.add(address);
            }
        }

        @Override
        public void clear() {
            // Walks from the last index down so that removing an item never shifts a position
            // still to be visited; an empty adapter skips the loop.
            for (int i = getCount() - 1; i > -1; i--) {
                remove(getItem(i));
            }
        }
    }
}
