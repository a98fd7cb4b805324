/*
 * Fills a PDF field from a location picked in LocationInActivity. The type chooses one of four
 * forms: coordinates, a link to the map image, the address text, or a map image saved to a file.
 * run() checks location access through the app's location provider, then opens the activity under
 * a request code from ActivityResultBus. The result comes back as an SLocationValue in
 * setExternalValue. It is formatted by type, or wrapped in JSON for TEXT_LOCATION fields, and
 * reported to the field listener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.values.SLocationValue;

import io.reactivex.observers.DisposableSingleObserver;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetMapValueAction extends SetValueFromActivityAction {

    /**
     * These codes choose the icon and the format in setExternalValue; any other value gets the
     * image icon and an empty value.
     */
    public static final int MAP_COORDINATES = 1;
    public static final int MAP_IMAGE_LINK = 2;
    public static final int MAP_ADDRESS = 3;
    public static final int MAP_IMAGE = 4;

    private int type;

    public SetMapValueAction(Context context, String parentControlId, String name, PdfField
            itemOptions, int type) {
        super(context, name, itemOptions, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        int res;
        switch (type) {
            case MAP_COORDINATES:
                res = R.drawable.map_coordinates;
                break;
            case MAP_IMAGE_LINK:
                res = R.drawable.map_link;
                break;
            case MAP_ADDRESS:
                res = R.drawable.map_text_address;
                break;
            case MAP_IMAGE:
            default:
                res = R.drawable.map_image;
                break;
        }
        return res;
    }

    @Override
    public void setExternalValue(Object value) {
        // Starts empty, so an unknown type or a caught exception reports "" rather than null.
        String stringValue = "";
        SLocationValue sLocationValue = (SLocationValue) value;
        switch (type) {
            case MAP_IMAGE_LINK:
                try {
                    stringValue = PdfViewer.coverNotUploadedLink(Uri.parse(sLocationValue.getPath()).getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case MAP_COORDINATES:
                stringValue = sLocationValue.toString();
                break;
            case MAP_ADDRESS:
                stringValue = sLocationValue.getDescription();
                break;
            case MAP_IMAGE:
                try {
                    String paths = sLocationValue.getPath();
                    // Glide loads the image sized to the field's width and height, and get()
                    // blocks the calling thread until loading finishes. A failure is logged and
                    // leaves the value empty.
                    Bitmap bitmap = GlideApp.with(getContext()).asBitmap().load(paths).submit(
                            getItemOptions().width,
                            getItemOptions().height)
                            .get();
                    // The file path taken from the URI becomes the target that the loaded bitmap
                    // is written to, and saveBitmapToFile supplies the reported value.
                    paths = Uri.parse(paths).getPath();
                    stringValue = PdfViewer.saveBitmapToFile(bitmap, paths);
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
        }
        // For TEXT_LOCATION fields, the result from the type switch is replaced entirely. A
        // location described as "Main St" gives {"value":"Main
        // St","additionalValues":{"location":..., "map_image":...}}, holding the coordinates
        // string and the image path.
        if (getItemOptions().itemType == FieldType.TEXT_LOCATION) {
            JsonObject json = new JsonObject();

            JsonObject additionalValues = new JsonObject();
            additionalValues.addProperty("location", sLocationValue.toString());
            additionalValues.addProperty("map_image", sLocationValue.getPath());

            json.addProperty("value", sLocationValue.getDescription());
            json.add("additionalValues", additionalValues);

            stringValue = json.toString();
        }

        notifyValueChanged(stringValue);
    }

    @Override
    public void run() {
        super.run();
        startLocationActivity();
    }

    private void startLocationActivity() {
        // Success and error both start the activity, so the location check never stops the picker
        // from opening, and the granted flag is not read.
        NorranexApplication.getInstance().getAppModule().getLocationProvider()
                .getStrategy()
                .checkLocation((RxPermissionDispatcherActivity)getContext())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean allGranted) {
                        startIntent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        startIntent();
                    }
                });
    }

    private void startIntent() {
        // The bundle carries the parent control id, result type "map" and field id; the field id
        // also goes on the intent for the location activity.
        SBundle sBundle = new SBundle(getParentControlId());
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        Intent intent = new Intent(getContext(), LocationInActivity.class);
        intent.putExtra("fieldId", getItemOptions().fieldId);
        sBundle.getBundle().putString("activityResultType", "map");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);

        getActivityStarter().startActivityForResult(intent, requestId);
    }
}
