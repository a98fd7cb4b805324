/*
 * Handles a tap on a location input. After hiding the keyboard and running the location provider's
 * check, it opens LocationInActivity when the input is empty, or offers a menu to choose a new
 * location or clear the current one. The picker is started for a result, using a request code from
 * ActivityResultBus tied to an SBundle that carries the control id and the result type
 * "chooseLocation". The map type and current coordinates are passed to the picker when present.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SLocationValue;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.LinkedHashMap;
import java.util.Map;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class LocationInputClickListener implements Executor {

    private final Context context;
    private final LocationInput locationInput;
    private final SLocationInputView inputView;

    public LocationInputClickListener(Context context, LocationInput locationInput,
                                      final SLocationInputView inputView) {
        this.context = context;
        this.locationInput = locationInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        Utils.hideKeyboard(context, inputView);
        // The context must be an RxPermissionDispatcherActivity for the check and an Activity for
        // startActivityForResult; otherwise the casts throw ClassCastException.
        NorranexApplication.getInstance()
                .getAppModule()
                .getLocationProvider()
                .getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) context)
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // On success, an empty input goes straight to the picker and a filled one
                        // gets the choose/clear menu; on error, the tap is only logged.
                        if (inputView.isEmpty()) {
                            selectLocation();
                        } else {
                            editLocation();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                });
    }

    private void selectLocation() {
        final SBundle sBundle = new SBundle(locationInput.getControlId());

        Intent intent = getIntentChooseLocation(sBundle);
        sendIntent(intent, sBundle);
    }

    private void editLocation() {
        // Insertion order keeps menu positions in the order the entries were added, and each label
        // maps back to an action key that onActionClick switches on.
        final Map<String, String> actionList = new LinkedHashMap<>();

        actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
        actionList.put(Utils.getLocalString("clearButton"), "clearButton");

        final String[] items = actionList.keySet().toArray(new String[actionList.size()]);

        try {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The clicked index picks the label, and the label picks the action key.
                    String key = actionList.get(items[id]);
                    onActionClick(key);
                }
            };

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setItems(items, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    })
                    .create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void onActionClick(String buttonType) {
        // Keys other than the two known ones are ignored.
        switch (buttonType) {
            case "chooseLocation":
                selectLocation();
                break;

            case "clearButton":
                clear();
                break;
        }
    }

    private Intent getIntentChooseLocation(SBundle sBundle) {
        Intent intent = new Intent(context, LocationInActivity.class);
        SLocationValue location = inputView.getValue();
        // Coordinates are sent only when the input already has a value, so the picker can start at
        // the current location.
        if (location != null) {
            intent.putExtra("longitude", location.getLongitude());
            intent.putExtra("latitude", location.getLatitude());
        }

        // A map type of -1 means none is set, and then no extra is added.
        if (inputView.getMapType() != -1) {
            intent.putExtra("mapType", inputView.getMapType());
        }

        sBundle.getBundle().putString("activityResultType", "chooseLocation");
        return intent;
    }

    private void clear() {
        inputView.onClearInput();
    }

    private void sendIntent(Intent intent, SBundle sBundle) {
        // The request code is generated from the bundle, so the activity result can be matched
        // back to this control's bundle.
        int RESULT = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(intent, RESULT);
    }
}
