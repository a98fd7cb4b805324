/*
 * Map view for favourites rows, where a REFERENCE row points to a record in another data source
 * through its parent data source id and primary key. After each load, a background task fetches
 * the targets that are not yet cached and caches them under "dataSourceId_pk". It then removes
 * REFERENCE rows whose target was not found and only then lets the superclass handle the adapter.
 * Map locations, detail views and edits are then resolved through that cache: locations use the
 * merged row, details open the original record, and renaming a REFERENCE row is done with a
 * dialog.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.activities.DataSourceAdapter;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FavoritesMapView extends AdvancedMapView {

    /**
     * Maps "dataSourceId_pk" to the referenced record. Entries are only added in the shown code,
     * so targets loaded by an earlier call are reused and not loaded again.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    public FavoritesMapView(Context context, AdvancedMapControl control) {
        super(context, control);
    }

    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem) {
        AdvancedMapView mapView = new FavoritesMapView(context, control);
        mapView.setParentDatasourceItem(datasourceItem);
        return mapView;
    }

    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newLoadedItems) {
        // The list of newly loaded items is ignored; the task scans the whole adapter again.
        new LoadReferencedItemsTask().execute(adapter);
    }

    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {
        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... params) {
            DataSourceAdapter adapter = params[0];

            //Load and map referenced items
            List<DatasourceItem> missingReferencedItems = new ArrayList<>();
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);

                // Rows whose target is already cached are skipped before the mode check, so only
                // REFERENCE rows that are not cached are sent to the load.
                if ((referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(item)))) {
                    continue;
                }

                if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    missingReferencedItems.add(item);
                }
            }
            // All missing targets are loaded in one call, on the background thread.
            List<DatasourceItem> referencedItems = FavoritesUtils.loadReferencedItems(missingReferencedItems);

            for (DatasourceItem referencedItem : referencedItems) {
                // This key must match the one built from the favourites row's parent id and pk.
                // For example, parent data source 7 with pk "42" gives "7_42" on both sides.
                String key = getMapKeyFromReferencedItem(referencedItem);
                referencedItemsMap.put(key, referencedItem);
            }

            //Remove favorites items if referenced item does not exist
            List<DatasourceItem> itemsToRemove = new ArrayList<>();
            // This second pass runs after the cache is filled. Rows are collected first and
            // removed afterwards, so removing them does not shift the indexes being read.
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);

                if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String key = getMapKeyFromFavoritesItem(item);
                    if (referencedItemsMap.containsKey(key)) {
                        //Item exists
                    } else {
                        itemsToRemove.add(item);
                    }
                }
            }
            for (DatasourceItem itemToRemove : itemsToRemove) {
                adapter.remove(itemToRemove);
            }

            return adapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter dataSourceAdapter) {
            // Reaches the superclass version of onDataLoaded, not this override, so the task is
            // not started again; null is passed for the list of new items.
            FavoritesMapView.super.onDataLoaded(dataSourceAdapter, null);
        }
    }

    @Override
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCurrentCount(); i++) {
            DatasourceItem item = adapter.getItem(i);
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                String key = getMapKeyFromFavoritesItem(item);
                DatasourceItem referencedItem = referencedItemsMap.get(key);
                item = FavoritesUtils.getMappedItem(item, referencedItem);
                result.add(item);
            } else {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    protected void showDetails(UniversalForm listDetail, DatasourceItem item) {
        // For a REFERENCE row this is the cached target, which is null if it was never loaded; for
        // any other row it is the row itself.
        DatasourceItem referencedItem = getOriginalItem(item);
        UniversalForm referencedDetails = getDetailsControl(item);
        // A null result, which every non-REFERENCE row gets, falls back to the list's own detail
        // form.
        if (referencedDetails == null) {
            referencedDetails = listDetail;
        }
        super.showDetails(referencedDetails, referencedItem);
    }

    private UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl referencedDetails = null;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            // The control found for the stored detail view id is cast, so a control of any other
            // type throws a ClassCastException.
            referencedDetails = (UniversalFormControl) NorranexApplication.getConfig().getControlById(detailViewId);
        }
        return referencedDetails;
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        DatasourceItem referencedItem = item;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String key = getMapKeyFromFavoritesItem(item);
            referencedItem = referencedItemsMap.get(key);
        }
        return referencedItem;
    }

    private String getMapKeyFromReferencedItem(DatasourceItem referencedItem) {
        int dataSourceId = referencedItem.getDataSourceId();
        String pk = referencedItem.getPrimaryKey();
        return String.valueOf(dataSourceId) + "_" + pk;
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem favoriteItem) {
        int dataSourceId = FavoritesUtils.getParentDataSourceId(favoriteItem);
        String pk = FavoritesUtils.getParentPk(favoriteItem);
        return String.valueOf(dataSourceId) + "_" + pk;
    }

    @Override
    protected void onItemEdit(final DatasourceItem item) {
        // Only COPY rows use the normal edit flow; every other mode gets the rename dialog below.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(item);
            return;
        }

        // Expects a "favoritesRowName" value on the row; if it is missing, this line throws a
        // NullPointerException.
        String favoritesRowName = item.getValues().get("favoritesRowName").getTextValue();

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Enter name");

        final EditText input = new EditText(getContext());
        alert.setView(input);
        input.setText(favoritesRowName);

        alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                // An empty name does nothing; the dialog still closes, because AlertDialog buttons
                // dismiss it by default.
                if (StringUtils.isEmpty(newName)) {
                    return;
                }
                // The raw value changes before the update is sent, while the displayed value
                // changes only after a successful update.
                item.getRawValues().put("favoritesRowName", newName);

                String result;
                try {
                    if (!DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues()).isSuccess()) {
                        result = Utils.getLocalString("error");
                    } else {
                        result = Utils.getLocalString("formSubmissionMessage");
                        item.getValues().get("favoritesRowName").setTextValue(newName);
                        FavoritesMapView.this.refresh();
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    result = Utils.getLocalString("error");
                }
                // The toast shows the localised error or success message chosen above.
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        });

        alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public boolean isVisible() {
        // Visibility is read from and written to this view itself through ViewUtils.
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
