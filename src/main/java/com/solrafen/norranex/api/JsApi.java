/*
 * Bridges a WebView page to device features: each method marked with @JavascriptInterface takes
 * the names of a success and a failure JavaScript function, does its work, and reports back by
 * building a javascript: URL that the WebView loads on the UI thread. Calls that need another
 * screen (photo, drawing, scanner, location dialog, settings) store their callbacks in shared
 * fields and start an activity with a fixed request code. The host activity must forward its
 * results to onActivityResult, which reads those fields, so only one such request can be pending
 * at a time. Sensor and location listeners stay registered until unregisterListeners is called.
 * File, SQLite and datasource calls resolve relative paths against the working directory and hand
 * results back as JSON text.
 */
package com.solrafen.norranex.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.location.CurrentLocationProvider;
import com.solrafen.norranex.application.location.OnLocationUpdatedListener;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.json.adapters.database.DataSourceTypeAdapterFactory;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.utils.DirUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Md5;
import com.solrafen.norranex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * <pre>
 *      Class to implement the JS calls exposed to the web view.
 * </pre>
 */
public class JsApi {
    /**
     * Cast to Activity by every method that starts an activity or posts a callback, and to
     * RxPermissionDispatcherActivity by scan, so it must be such an activity and not an
     * application context.
     */
    private final Context context;
    /**
     * Page that receives every callback; scripts reach it only through loadUrl inside JsCall.
     */
    private final WebView view;
    /**
     * Listener from the latest getCompass call that found a sensor, kept so unregisterListeners
     * can remove it; null until then.
     */
    private SensorEventListener compassEventListener;
    /**
     * Listener from the latest getAccelerometer call that found a sensor, kept for
     * unregisterListeners; null until then.
     */
    private SensorEventListener accelerometerListener;
    /**
     * Location source shared by all getLocation calls; each call adds its own listener, and
     * unregisterListeners stops the updates.
     */
    private CurrentLocationProvider provider;
    /**
     * Dialog of the latest action sheet, held so the error path of toolsActionSheet can dismiss
     * it.
     */
    private Dialog dialog;
    /**
     * Base for every relative path in the file calls, the folder for photo temp files, and the
     * value toolsCurrentDirectory returns.
     */
    private File workingDirectory;
    /**
     * Photo target created by getPhoto; onActivityResult reports its absolute path for the photo
     * request code, because the camera writes into it instead of returning data.
     */
    private File tempFile;
    /**
     * Success callback of the most recent activity-starting call; a second such call before the
     * result arrives replaces it, so the first page request then never hears back.
     */
    private String tempSuccessMethod;
    /**
     * Failure callback paired with the success one; onActivityResult uses it for cancels and for
     * exceptions while building the result.
     */
    private String tempFailMethod;
    private Bundle tempBundle;
    /**
     * Desired photo width and height parsed from getPhoto's size argument; they keep their
     * previous values when that argument is missing or malformed.
     */
    private Integer tempWidth;
    private Integer tempHeight;

    /**
     * Request codes passed to startActivityForResult: 1451 drawing, 1450 photo, 1449 scanner, 1452
     * location dialog, 1453 settings.
     */
    private static int[] codes = {1451, 1450, 1449, 1452, 1453};

    /**
     * Creates the location provider up front; it only starts delivering readings once getLocation
     * calls onStartUpdate.
     */
    public JsApi(final Context context, final WebView view, final File workingDirectory) {
        this.context = context;
        this.view = view;
        this.workingDirectory = workingDirectory;
        provider = new CurrentLocationProvider(context);
    }

    /**
     * Stops location updates and removes the compass and accelerometer listeners; the host should
     * call it when the page goes away, since listeners registered with autoFresh true otherwise
     * keep reporting to the page.
     */
    public void unregisterListeners() {
        // Fetched from the application object, the same way the sensor methods obtain it.
        final SensorManager sensorManager = (SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);

        if (provider != null) {
            provider.onStopUpdate();
        }

        if (compassEventListener != null) {
            sensorManager.unregisterListener(compassEventListener);
        }

        if (accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
        }
    }

    /**
     * Whether the request code is one the API starts activities with (draw, photo, scan, location dialog, settings).
     */
    public static boolean isApiRequestCode(final int requestCode) {
        for (int code : codes) {
            if (code == requestCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result of an activity the API started for the page, handed to the callbacks the page named.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for codes the API did not start are left to the host; false tells it to handle
        // them itself.
        if (!isApiRequestCode(requestCode)) {
            return false;
        }
        try {
            // Settings reports "true" whatever the result code, and it is tested before the result
            // code so leaving settings with the back button still yields success.
            if (requestCode == 1453) {
                call(tempSuccessMethod, Boolean.toString(true));
            } else if (resultCode != Activity.RESULT_OK) {
                call(tempFailMethod, "cancelled");
            } else if (requestCode == 1450) {
                // The camera wrote into tempFile, so its path is reported rather than anything
                // from data.
                call(tempSuccessMethod, tempFile.getAbsolutePath());
            } else if (requestCode == 1451) {
                // The drawing screen hands back its image location in the "image_uri" extra.
                call(tempSuccessMethod, data.getStringExtra("image_uri"));
            } else if (requestCode == 1449) {
                // The scanner started by startIntent returns the decoded text in the "SCAN_RESULT"
                // extra.
                call(tempSuccessMethod, data.getStringExtra("SCAN_RESULT"));
            } else {
                // The remaining code is 1452, the location dialog; missing coordinates default to
                // 0, so an intent with only an address gives lat 0 and lng 0 with that address.
                final JSONObject loc = new JSONObject();
                loc.put("lat", data.getDoubleExtra("latitude", 0));
                loc.put("lng", data.getDoubleExtra("longitude", 0));
                loc.put("address", data.getStringExtra("address"));
                call(tempSuccessMethod, loc.toString());
            }
        } catch (Exception e) {
            // A null intent or a JSON error lands here and goes to the failure callback with the
            // exception message.
            Timber.e(e);
            call(tempFailMethod, e.getMessage());
        }
        // True means the result was consumed, even when a callback reported failure.
        return true;
    }

    //============Implementation of API==================================

    @JavascriptInterface
    public void openLinkInBrowser(final String link) {
        // Errors such as no app able to open the URI are only logged; the page gets no callback
        // either way.
        logMethodCall("openLinkInBrowser");
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @JavascriptInterface
    public void getPhoto(final String onsuccess, final String onfail, final String quality, final String desiredSize) {
        logMethodCall("getPhoto", onsuccess, onfail, quality, desiredSize);
        try {
            // Named by the current time in milliseconds plus a suffix chosen by
            // File.createTempFile, so repeated calls in the same millisecond still get distinct
            // files.
            tempFile = File.createTempFile(Long.toString(new Date().getTime()), ".jpg", workingDirectory);

            tempBundle = new Bundle();
            tempBundle.putString("format", quality);

            // Stored before the camera starts because the outcome only arrives later in
            // onActivityResult.
            tempSuccessMethod = onsuccess;
            tempFailMethod = onfail;

            // The page may pass the literal text "undefined" for a missing argument, which is
            // treated like null.
            if (desiredSize != null && !"undefined".equals(desiredSize)) {
                try {
                    // Expects an object with integer "width" and "height"; a malformed value is
                    // logged and the photo is still taken.
                    JSONObject obj = new JSONObject(desiredSize);
                    tempWidth = obj.getInt("width");
                    tempHeight = obj.getInt("height");
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }

            final Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is handed to the camera as a provider URI built by FileUtils, since the
            // camera app writes to it directly.
            photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.convertUriForFileProvider(context, tempFile));
            ((Activity) context).startActivityForResult(photoPickerIntent, 1450);
        } catch (IOException e) {
            // Only an IOException, from creating the temp file, is reported to onfail here.
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void draw(final String onsuccess, final String onfail) {
        logMethodCall("draw", onsuccess, onfail);
        try {
            // The callbacks travel both in the extras and in the shared fields; onActivityResult
            // reads the fields and the drawing's location from the "image_uri" extra under code
            // 1451.
            final Intent drawIntent = new Intent(context, DrawActivity.class);
            drawIntent.putExtra("isForResult", true);
            drawIntent.putExtra("isForm", "false");
            drawIntent.putExtra("uploadToPicassa", false);
            drawIntent.putExtra("successCallback", onsuccess);
            drawIntent.putExtra("failureCallback", onfail);
            tempSuccessMethod = onsuccess;
            tempFailMethod = onfail;
            ((Activity) context).startActivityForResult(drawIntent, 1451);
        } catch (Exception e) {
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getDeviceInfo(final String onsuccess, final String onfail) {
        logMethodCall("getDeviceInfo", onsuccess, onfail);
        try {
            // Disk figures are in bytes for the partition that holds the app's files directory.
            final JSONObject result = new JSONObject();
            final File storage = NorranexApplication.getContext().getFilesDir();
            result.put("name", Build.DEVICE);
            result.put("uuid", Utils.getDeviceId());
            result.put("version", Utils.getBuildVersion(NorranexApplication.getContext()));
            result.put("model", Build.MODEL);
            // Resolved by getIpAddress, which falls back to the loopback address when no other
            // IPv4 address exists.
            result.put("ip", getIpAddress());
            result.put("freeDiskSpace", storage.getFreeSpace());
            result.put("totalDiskSpace", storage.getTotalSpace());
            call(onsuccess, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getAccelerometer(final String onsuccess, final String onfail, final String autoFresh) {
        logMethodCall("getAccelerometer", onsuccess, onfail, autoFresh);
        // autoFresh "true" (any case) keeps reporting every reading; anything else, including null
        // or "undefined", reports once, because Boolean.parseBoolean returns false rather than
        // throwing.
        boolean isAutoFresh = false;
        try {
            isAutoFresh = Boolean.parseBoolean(autoFresh);
        } catch (Exception ignored) {

        }
        try {
            final SensorManager sensorManager = (SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // With no accelerometer on the device, neither callback is ever called.
            if (sensor != null) {
                final boolean finalIsAutoFresh = isAutoFresh;
                accelerometerListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // In one-shot mode the listener unregisters on the first event, before
                        // reporting it, so later events queued by the system are not sent.
                        if (!finalIsAutoFresh) {
                            sensorManager.unregisterListener(this);
                        }

                        try {
                            final JSONObject result = new JSONObject();
                            // Acceleration along the device's x, y and z axes in m/s², gravity
                            // included.
                            result.put("x", event.values[0]);
                            result.put("y", event.values[1]);
                            result.put("z", event.values[2]);
                            call(onsuccess, result.toString());
                        } catch (Exception ex) {
                            Timber.e(ex);
                            call(onfail, ex.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };

                // Registered at the UI rate; with autoFresh every event is forwarded to the page
                // until unregisterListeners runs.
                sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getCompass(final String onsuccess, final String onfail, final String autoFresh) {
        logMethodCall("getCompass", onsuccess, onfail, autoFresh);
        boolean isAutoFresh = false;
        try {
            isAutoFresh = Boolean.parseBoolean(autoFresh);
        } catch (Exception ignored) {

        }
        try {
            final SensorManager sensorManager = (SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            // The orientation sensor's first value is the azimuth in degrees; with no such sensor
            // no callback is ever called.
            final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

            if (sensor != null) {
                final boolean finalIsAutoFresh = isAutoFresh;
                compassEventListener = new SensorEventListener() {
                    // only every 12th reading is reported to JS
                    int count = 0;
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (!finalIsAutoFresh) {
                            sensorManager.unregisterListener(this);
                        }

                        try {
                            final JSONObject result = new JSONObject();
                            result.put("magneticHeading", event.values[0]);
                            // The same azimuth is sent as both magnetic and true heading; no
                            // declination is applied.
                            result.put("trueHeading", event.values[0]);
                            // In one-shot mode the first reading is reported at once; the counter
                            // only throttles autoFresh mode.
                            if (!finalIsAutoFresh || count > 10) {
                                count = 0;
                                call(onsuccess, result.toString());
                            } else {
                                count++;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex);
                            call(onfail, ex.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };

                sensorManager.registerListener(compassEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getLocation(final String onsuccess, final String onfail, final String autoFresh) {
        logMethodCall("getLocation", onsuccess, onfail, autoFresh);
        boolean isAutoFresh = false;
        try {
            isAutoFresh = Boolean.parseBoolean(autoFresh);
        } catch (Exception ignored) {

        }
        try {
            final boolean finalIsAutoFresh = isAutoFresh;
            // A new listener is added on every call, so two pending one-shot requests each receive
            // their own reading.
            provider.addLocationUpdateListener(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    // One-shot listeners remove themselves on the first update before building the
                    // result.
                    if (!finalIsAutoFresh) {
                        provider.removeLocationUpdateListener(this);
                    }

                    try {
                        final JSONObject loc = new JSONObject();
                        loc.put("lat", location.getLatitude());
                        loc.put("lng", location.getLongitude());

                        // Reverse geocoding happens here; a null address leaves "address" as an
                        // empty object instead of omitting it.
                        final Address address = LocationUtils.getAddressByLocation(location);
                        final JSONObject adr = new JSONObject();
                        if (address != null) {
                            final List<CharSequence> addressList = new ArrayList<>();
                            // Line indices run from 0 to getMaxAddressLineIndex inclusive; with no
                            // lines it is -1 and the array stays empty.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                addressList.add(address.getAddressLine(i));
                            }
                            adr.put("FormattedAddressLines", new JSONArray(addressList));

                            // StringUtils.join treats null as empty and trim drops the stray
                            // space, so "Main St" and "12" give "Main St 12" while a null house
                            // number gives "Main St"; "Name" is built the same way.
                            adr.put("Street", StringUtils.join(new String[]{address.getThoroughfare(), address.getSubThoroughfare()}, " ").trim());
                            adr.put("SubAdministrativeArea", address.getSubAdminArea());

                            adr.put("Thoroughfare", address.getThoroughfare());

                            adr.put("Name", StringUtils.join(new String[]{address.getThoroughfare(), address.getSubThoroughfare()}, " ").trim());
                            adr.put("City", address.getLocality());
                            adr.put("Country", address.getCountryName());
                            adr.put("State", address.getAdminArea());
                            adr.put("SubThoroughfare", address.getSubThoroughfare());
                            adr.put("CountryCode", address.getCountryCode());
                        }

                        loc.put("address", adr);

                        call(onsuccess, loc.toString());
                    } catch (Exception ex) {
                        Timber.e(ex);
                        call(onfail, ex.getMessage());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Timber.e(throwable);
                    provider.removeLocationUpdateListener(this);
                    call(onfail, throwable.getMessage());
                }
            });
            // Started after the listener is added so the first reading reaches it.
            provider.onStartUpdate();
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }


    @JavascriptInterface
    public void contactsCreate(final String onsuccess, final String onfail, final String fields) {
        logMethodCall("contactsCreate", onsuccess, onfail, fields);
        try {
            // Opens the system contact insert screen prefilled, rather than writing the contact;
            // success means the screen was started, not that a contact was saved.
            final Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // Every key read here is required: a missing one makes getString or getJSONArray
            // throw, and the call goes to onfail before any screen opens.
            final JSONObject obj = new JSONObject(fields);

            // Name parts joined with single spaces, so "F", "M" and "L" give "F M L"; an empty
            // middle name leaves a double space.
            intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(new String[]{
                    obj.getString("firstName"),
                    obj.getString("middleName"),
                    obj.getString("lastName")}, " "));
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, obj.getString("organization"));

            final JSONArray phones = obj.getJSONArray("phones");
            if (phones != null) {
                for (int i = 0; i < phones.length(); i++) {
                    final JSONObject phoneObj = (JSONObject) phones.get(i);
                    final String phone = phoneObj.getString("phone");
                    final String type = phoneObj.getString("type");
                    // Only the first three phones map to intent fields; any further entries are
                    // read but ignored.
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                            // The type travels as a string extra and the insert screen interprets
                            // it.
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone);
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phone);
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
                            break;
                    }
                }
            }

            final JSONArray emails = obj.getJSONArray("emails");
            if (emails != null) {
                // Emails follow the same three-slot rule and must be plain strings, or the cast
                // throws and the call fails.
                for (int i = 0; i < emails.length(); i++) {
                    final String email = (String) emails.get(i);
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email);
                            break;
                    }
                }
            }

            final JSONArray addresses = obj.getJSONArray("addresses");
            // Only the first address is used, flattened as "street, city, state, country".
            if (addresses != null && addresses.length() > 0) {
                final JSONObject address = (JSONObject) addresses.get(0);
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
                        StringUtils.join(new String[]{address.getString("street"), address.getString("city"),
                                address.getString("state"), address.getString("country")}, ", "));
            }

            context.startActivity(intent);
            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getConnection(final String onsuccess, final String onfail) {
        logMethodCall("getConnection", onsuccess, onfail);

        try {
            // Starts at 2, the value kept for the listed UMTS, EVDO and HSDPA/HSPA mobile
            // subtypes.
            int type = 2;
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is not connected, gives 0.
            if (networkInfo != null && networkInfo.isConnected()) {
                int typeId = networkInfo.getType();
                if (typeId == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            break;
                        // HSUPA gives 3; every other mobile subtype falls to the default and gives
                        // 1.
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            type = 3;
                            break;
                        default:
                            type = 1;
                            break;
                    }
                } else if (typeId == ConnectivityManager.TYPE_WIFI || typeId == ConnectivityManager.TYPE_WIMAX) {
                    type = 5;
                } else {
                    type = 6;
                }
            } else {
                type = 0;
            }

            // The code reaches the page as decimal text such as "5".
            call(onsuccess, Integer.toString(type));
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemGetTree(final String onsuccess, final String onfail, final String directory) {
        logMethodCall("fileSystemGetTree", onsuccess, onfail, directory);
        try {
            final File dir;
            // A leading "/" means absolute; otherwise the path is taken relative to
            // workingDirectory, so "img" becomes the img folder inside it.
            if (directory.startsWith("/")) {
                dir = new File(directory);
            } else {
                dir = new File(workingDirectory, directory);
            }

            if (!dir.exists() || !dir.isDirectory()) {
                call(onfail, "Not directory: " + directory);
            } else {
                // Returns the whole subtree, nested under "content", built recursively by
                // getFileInfoJson.
                call(onsuccess, getFileInfoJson(dir).toString());
            }
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    /**
     * Describes one file and, for a directory, recurses into every child, so the depth of the JSON
     * matches the depth of the tree. isDirectory is sent as the text "true" or "false". Any
     * exception while building a node makes it return null, and the parent then leaves that child
     * out.
     */
    private JSONObject getFileInfoJson(final File file) {
        try {
            final JSONObject fileInfo = new JSONObject();
            fileInfo.put("name", file.getName());
            fileInfo.put("path", file.getAbsolutePath());
            fileInfo.put("isDirectory", Boolean.toString(file.isDirectory()));
            if (file.isDirectory()) {
                final JSONArray subFiles = new JSONArray();
                for (final File subFile : file.listFiles()) {
                    final JSONObject subFileInfo = getFileInfoJson(subFile);
                    if (subFileInfo != null) {
                        subFiles.put(subFileInfo);
                    }
                }
                fileInfo.put("content", subFiles);
            }

            return fileInfo;
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    @JavascriptInterface
    public void fileSystemGetDirectory(final String onsuccess, final String onfail, final String folder) {
        logMethodCall("fileSystemGetDirectory", onsuccess, onfail, folder);
        try {
            final File dir;
            if (folder.startsWith("/")) {
                dir = new File(folder);
            } else {
                dir = new File(workingDirectory, folder);
            }

            // Lists only direct children, unlike fileSystemGetTree; uid and appPath are always
            // empty, and creationDate repeats the modification time since File exposes no creation
            // time.
            if (dir.exists() && dir.isDirectory()) {
                final JSONObject filesystem = new JSONObject();

                filesystem.put("directory", dir.getAbsolutePath());
                filesystem.put("uid", StringUtils.EMPTY);

                final JSONArray array = new JSONArray();
                for (final File file : dir.listFiles()) {
                    final JSONObject fileObj = new JSONObject();
                    fileObj.put("uid", StringUtils.EMPTY);
                    fileObj.put("path", file.getAbsolutePath());
                    fileObj.put("appPath", StringUtils.EMPTY);
                    fileObj.put("name", file.getName());
                    final Date date = new Date(file.lastModified());
                    fileObj.put("modifyDate", date);
                    // File.length(), in bytes for ordinary files.
                    fileObj.put("fileSize", file.length());
                    fileObj.put("creationDate", date);
                    fileObj.put("fileType", file.isDirectory() ? "Directory" : "File");

                    array.put(fileObj);
                }
                filesystem.put("content", array);

                call(onsuccess, filesystem.toString());
            } else {
                call(onfail, "Not directory: " + folder);
            }
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }


    @JavascriptInterface
    public void fileSystemCreateDirectory(final String onsuccess, final String onfail, final String directory, final String folder) {
        logMethodCall("fileSystemCreateDirectory", onsuccess, onfail, directory, folder);
        try {
            final File dir;
            // Here folder is joined onto directory; a relative directory is appended to
            // workingDirectory as text with a "/" between.
            if (directory.startsWith("/")) {
                dir = new File(directory, folder);
            } else {
                dir = new File(workingDirectory + "/" + directory, folder);
            }

            // mkdirs gives false when the folder already exists or could not be made, and that
            // value still goes to onsuccess.
            call(onsuccess, Boolean.toString(dir.mkdirs()));
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemDeleteDirectory(final String onsuccess, final String onfail, final String folder) {
        logMethodCall("fileSystemDeleteDirectory", onsuccess, onfail, folder);

        try {
            final File dir;
            if (folder.startsWith("/")) {
                dir = new File(folder);
            } else {
                dir = new File(workingDirectory, folder);
            }

            // Reports true whenever the path existed, even if the final delete fails; false only
            // when nothing was there.
            boolean result = false;
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    // Contents are cleared first because File.delete removes only empty
                    // directories.
                    DirUtils.clearDirectory(dir);
                }

                dir.delete();
                result = true;
            }

            call(onsuccess, Boolean.toString(result));
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyDirectory(final String onsuccess, final String onfail, final String sourceFolder, final String destinationFolder) {
        logMethodCall("fileSystemCopyDirectory", onsuccess, onfail, sourceFolder, destinationFolder);
        try {
            final File sourceDir;
            if (sourceFolder.startsWith("/")) {
                sourceDir = new File(sourceFolder);
            } else {
                sourceDir = new File(workingDirectory, sourceFolder);
            }

            final File destDir;
            if (destinationFolder.startsWith("/")) {
                destDir = new File(destinationFolder);
            } else {
                destDir = new File(workingDirectory, destinationFolder);
            }

            // False when the source is missing or is not a directory; the destination follows the
            // same relative-path rule as the source.
            boolean result = false;
            if (sourceDir.exists() && sourceDir.isDirectory()) {
                DirUtils.copyDirectoryOneLocationToAnotherLocation(sourceDir, destDir);
                result = true;
            }

            call(onsuccess, Boolean.toString(result));

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyFile(final String onsuccess, final String onfail, final String fromPath, final String toPath) {
        logMethodCall("fileSystemCopyFile", onsuccess, onfail, fromPath, toPath);
        try {
            // Unlike most file calls, these paths are used as given and never joined with
            // workingDirectory.
            final File sourceFile = new File(fromPath);

            final File destFile = new File(toPath);

            boolean result = false;
            if (sourceFile.exists() && sourceFile.isFile()) {
                Files.copy(sourceFile, destFile);
                result = true;
            }

            call(onsuccess, Boolean.toString(result));

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemWriteToFile(final String onsuccess, final String onfail, final String filePath, final String data) {
        logMethodCall("fileSystemWriteToFile", onsuccess, onfail, filePath, data);

        try {
            final File file;
            if (filePath.startsWith("/")) {
                file = new File(filePath);
            } else {
                file = new File(workingDirectory, filePath);
            }

            // Written as UTF-8; FileOutputStream truncates an existing file, so the old content is
            // replaced.
            final ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes("utf-8"));
            final FileOutputStream out = new FileOutputStream(file);
            ByteStreams.copy(in, out);

            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);

            call(onsuccess, Boolean.toString(true));

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemReadFromFile(final String onsuccess, final String onfail, final String filePath) {
        logMethodCall("fileSystemReadFromFile", onsuccess, onfail, filePath);

        try {
            final File file;
            if (filePath.startsWith("/")) {
                file = new File(filePath);
            } else {
                file = new File(workingDirectory, filePath);
            }

            // Read line by line and rejoined with '\n', so "a\r\nb" comes back as "a\nb\n": line
            // endings become '\n' and a trailing one is always added.
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

            call(onsuccess, sb.toString());

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemExist(final String onsuccess, final String onfail, final String path) {
        logMethodCall("fileSystemExist", onsuccess, onfail, path);

        try {
            // Used as given, without joining workingDirectory.
            final File file = new File(path);

            // Existence is sent as "true" or "false"; onfail is reached only through an exception.
            call(onsuccess, Boolean.toString(file.exists()));

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userLogin(final String onsuccess, final String onfail, final String user, final String pass, final String memberId) {
        // The password argument is logged as "***".
        logMethodCall("doUserLogin", onsuccess, onfail, user, "***", memberId);

        try {
            UserLoginInfo userInfo = UserLoginInfo.EMPTY_USER;
            NorranexApplication.getInstance().setUserInfo(userInfo);
            call(onsuccess, userLoginInfoToJson(userInfo).toString());

        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userLogout(final String onsuccess, final String onfail) {
        logMethodCall("userLogout", onsuccess, onfail);
        try {
            // Clears the stored user and the saved credentials; userGetUserInfo then hands the
            // page a null argument.
            NorranexApplication.getInstance().setUserInfo(null);
            NorranexApplication.getInstance().getAppModule().getUserCredentialsProvider().clear();
            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userGetUserInfo(final String onsuccess, final String onfail) {
        logMethodCall("userGetUserInfo", onsuccess, onfail);
        try {
            UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
            // With no logged-in user the success callback receives a null argument instead of a
            // failure.
            call(onsuccess, userInfo != null ? userLoginInfoToJson(userInfo).toString() : null);
        } catch (JSONException e) {
            Timber.e(e);
            call(onfail, e.getMessage());
        }
    }

    @JavascriptInterface
    public void scan(final String onsuccess, final String onfail) {
        // Camera and vibrate permissions are requested first; the scanner starts only once both
        // are granted.
        final RxPermissionDispatcher permissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        permissionDispatcher.requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE).subscribe(report -> {
            // Permissions absent from the manifest only produce a toast; neither callback runs.
            if (!report.isAllPermissionsContainsInManifest()) {
                Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
            } else if (report.isAllPermissionsGranted()) {
                startIntent(onsuccess, onfail);
            } else {
                // When denied, an explanation is shown only if the system says a rationale is due;
                // otherwise the call ends with no callback.
                if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                    doShowRationale();
                }
            }
        });
    }

    /**
     * Stores the callbacks and starts the QR scanner under code 1449; onActivityResult hands back
     * its result text.
     */
    private void startIntent(final String onsuccess, final String onfail) {
        final Intent qrIntent = new ScannerIntentBuilder(context).qrMode().build();

        if (qrIntent != null) {
            qrIntent.putExtra("successCallback", onsuccess);
            qrIntent.putExtra("failCallback", onfail);
            tempSuccessMethod = onsuccess;
            tempFailMethod = onfail;
            ((Activity) context).startActivityForResult(qrIntent, 1449);
        } else {
            // With no scanner intent available only a toast appears, and the page gets no
            // callback.
            Toast.makeText(context, "No scanner", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains why the camera is needed and offers a button that opens the app's system settings,
     * where the permission can be granted.
     */
    private void doShowRationale () {
         PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

    @JavascriptInterface
    public void storageGetDatabases(final String onsuccess, final String onfailure) {
        logMethodCall("storageGetDatabases", onsuccess, onfailure);
        try {
            // Names in the app's private database directory, sent as a JSON array of strings.
            final String[] databaseNames = NorranexApplication.getInstance().databaseList();
            final JSONArray databases = new JSONArray(Arrays.asList(databaseNames));

            call(onsuccess, databases.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateDatabase(final String onsuccess, final String onfailure, final String dbName) {
        logMethodCall("storageCreateDatabase", onsuccess, onfailure, dbName);
        try {
            // Opening creates the file when absent; the handle is not kept.
            NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageExecuteTransaction(final String onsuccess, final String onfailure, final String dbName, final String transactionString) {
        logMethodCall("storageExecuteTransaction", onsuccess, onfailure, dbName, transactionString);
        try {
            // Open-or-create, so SQL run against a new name creates that database first; execSQL
            // runs a single statement and returns nothing, so queries belong in storageSelectData.
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            db.execSQL(transactionString);

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateTable(final String onsuccess, final String onfailure, final String dbName, final String tableName, final String fields) {
        logMethodCall("storageCreateTable", onsuccess, onfailure, dbName, tableName, fields);
        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            // Built from name/type pairs:
            // [{"name":"id","type":"INTEGER"},{"name":"t","type":"TEXT"}] for table x gives
            // "CREATE TABLE IF NOT EXISTS x (id INTEGER, t TEXT)"; an existing table is left as it
            // is.
            final StringBuilder query = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");

            final JSONArray fieldsArray = new JSONArray(fields);
            for (int i = 0; i < fieldsArray.length(); i++) {
                final JSONObject field = (JSONObject) fieldsArray.get(i);

                query.append(field.get("name")).append(" ").append(field.get("type"));
                if (i < fieldsArray.length() - 1) {
                    query.append(", ");
                }
            }

            query.append(")");

            db.execSQL(query.toString());

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageInsertData(final String onsuccess, final String onfailure, final String dbName, final String tableName, final String values) {
        logMethodCall("storageInsertData", onsuccess, onfailure, dbName, tableName, values);
        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            // Used only for its column names, whose order decides which value lands in which
            // column.
            final Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[]{});

            final String[] columnNames = cursor.getColumnNames();
            final JSONArray rows = new JSONArray(values);

            // values must be a JSON array with one entry per column; when the lengths differ the
            // insert is skipped and the call still reaches onsuccess with "true".
            if (columnNames.length == rows.length()) {
                final ContentValues contentValues = new ContentValues(columnNames.length);

                for (int i = 0; i < columnNames.length; i++) {
                    String valueToInsert = rows.getString(i);

                    // One pair of surrounding single quotes is stripped, so "'abc'" becomes "abc"
                    // while "abc" stays as is; every value is stored as text.
                    if (valueToInsert.startsWith("'") && valueToInsert.endsWith("'")) {
                        valueToInsert = valueToInsert.substring(1, valueToInsert.length() - 1);
                    }
                    contentValues.put(columnNames[i], valueToInsert);
                }

                db.insert(tableName, null, contentValues);
            }

            cursor.close();

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageSelectData(final String onsuccess, final String onfailure, final String dbName, final String query) {

        logMethodCall("storageSelectData", onsuccess, onfailure, dbName, query);
        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            final JSONObject jsonResult = new JSONObject();

            // Runs any SQL text and shapes the result as
            // {"columns":[...],"data":[{column:value}]}.
            final Cursor cursor = db.rawQuery(query, new String[]{});

            final String[] columnNames = cursor.getColumnNames();

            jsonResult.put("columns", new JSONArray(Arrays.asList(columnNames)));

            final JSONArray rowsList = new JSONArray();

            // Attached before it is filled; the object holds the array itself, so rows added below
            // appear in the output.
            jsonResult.put("data", rowsList);

            while (cursor.moveToNext()) {
                final JSONObject valuesMap = new JSONObject();
                for (int i = 0; i < columnNames.length; i++) {
                    // Every cell is read with getString, so numbers arrive as text and SQL NULL as
                    // null.
                    valuesMap.put(columnNames[i], cursor.getString(i));
                }
                rowsList.put(valuesMap);
            }

            cursor.close();

            call(onsuccess, jsonResult.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageUpdateData(final String onsuccess, final String onfailure, final String dbName, final String tableName, final String values, final String where) {

        logMethodCall("storageUpdateData", onsuccess, onfailure, dbName, tableName, values, where);

        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            // values is an array of name/value pairs, e.g. [{"name":"qty","value":"3"}], and each
            // value is stored as text.
            final JSONArray valuesList = new JSONArray(values);

            final ContentValues valuesMap = new ContentValues(valuesList.length());

            for (int i = 0; i < valuesList.length(); i++) {
                final JSONObject currValue = (JSONObject) valuesList.get(i);

                String columnName = currValue.getString("name");
                String columnValue = currValue.getString("value");

                valuesMap.put(columnName, columnValue);
            }

            // where is a raw SQL condition with no placeholders; a null where updates every row,
            // and the updated row count goes back as text.
            int updated = db.update(tableName, valuesMap, where, new String[]{});

            call(onsuccess, Integer.toString(updated));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteData(final String onsuccess, final String onfailure, final String dbName, final String tableName, final String condition) {

        logMethodCall("storageDeleteData", onsuccess, onfailure, dbName, tableName, condition);
        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            // A null condition deletes every row; the number deleted goes back as text.
            int deleted = db.delete(tableName, condition, new String[]{});

            call(onsuccess, Integer.toString(deleted));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteTable(final String onsuccess, final String onfailure, final String dbName, final String tableName) {

        logMethodCall("storageDeleteDatabase", onsuccess, onfailure, dbName, tableName);
        try {
            final SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            // table names cannot be bound as parameters, so quote the identifier
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteDatabase(final String onsuccess, final String onfailure, final String dbName) {

        logMethodCall("storageDeleteDatabase", onsuccess, onfailure, dbName);

        try {
            // Removes the database file together with its journal files, giving false when nothing
            // was deleted.
            boolean deleted = NorranexApplication.getContext().deleteDatabase(dbName);

            call(onsuccess, Boolean.toString(deleted));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesGetDatasource(final String onsuccess, final String onfailure, final String datasourceName) {
        logMethodCall("datasourcesGetDatasource", onsuccess, onfailure, datasourceName);
        try {
            // A name with no match gives the success callback a null argument rather than a
            // failure.
            call(onsuccess, getDataSourceJson(datasourceName));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesGetData(final String onsuccess, final String onfailure, final String datasourceName) {
        logMethodCall("datasourcesGetData", onsuccess, onfailure, datasourceName);
        try {
            // An unknown name returns null here, and the dereference below ends in onfailure with
            // the exception's message.
            final DataSource dataSource = getDataSourceByName(datasourceName);
            final Map<String, String> fieldTypes = getFieldTypes(dataSource);
            final JSONObject data = new JSONObject();
            // No filter and no order, so every record comes back.
            data.put("data", selectJsonFromDatasource(fieldTypes, dataSource.getId(), null, null));
            call(onsuccess, data.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    /**
     * Maps field name to field type so each value can carry its type; when fields share a name the
     * last one seen wins.
     */
    private Map<String, String> getFieldTypes(final DataSource dataSource) {
        final Map<String, String> fields = new HashMap<>();
        for(final Map.Entry<String, DataField> fld : dataSource.getFields().entrySet()) {
            final DataField field = fld.getValue();
            fields.put(field.getName(), field.getFieldType());
        }
        return fields;
    }

    /**
     * Wraps every value as {"value":v,"type":t}: a record {"qty":"3"} whose qty field has type
     * NUMBER becomes {"qty":{"value":"3","type":"NUMBER"}}. A name missing from fieldTypes gets no
     * "type" key, because JSONObject.put drops null values.
     */
    private JSONArray selectJsonFromDatasource(final Map<String, String> fieldTypes, final int datasourceId, String order, final List<WhereItem> items) throws Exception {
        final List<Map> data = selectFromDatasource(datasourceId, items, order);

        if (data == null) {
            return null;
        }

        final JSONArray json = new JSONArray();
        for (final Map record : data) {
            final JSONObject item = new JSONObject();
            for (final Object k : record.keySet()) {
                // Keys and values can be cast to String because selectFromDatasource only builds
                // String maps.
                final String key = (String) k;
                final String value = (String) record.get(k);
                final JSONObject valueWithType = new JSONObject();
                valueWithType.put("value", value);
                valueWithType.put("type", fieldTypes.get(key));
                item.put(key, valueWithType);
            }

            json.put(item);
        }

        return json;
    }

    @JavascriptInterface
    public void datasourcesSelectData(final String onsuccess, final String onfailure, final String datasourceName, final String where, final String order) {
        logMethodCall("datasourcesSelectData", onsuccess, onfailure, datasourceName, where, order);

        try {
            final DataSource dataSource = getDataSourceByName(datasourceName);

            // A blank where gives an empty list, so every record is selected.
            final List<WhereItem> items = getAdvancedSearchQueryItems(where);

            JSONArray data = selectJsonFromDatasource(getFieldTypes(dataSource), dataSource.getId(), order, items);

            JSONObject result = new JSONObject();
            result.put("data", data);
            call(onsuccess, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    /**
     * Expects {"where":[{"fieldId","operator","comparator","value"}]}, each entry becoming one
     * WhereItem with its operator resolved by AdvancedSearchCondition.getByOperator. A null or
     * blank string gives an empty list, meaning no filter; any missing key throws JSONException
     * and the caller reports failure.
     */
    private List<WhereItem> getAdvancedSearchQueryItems(final String where) throws JSONException {
        final List<WhereItem> items = new ArrayList<>();
        if (StringUtils.isNotBlank(where)) {
            final JSONArray whereJson = new JSONObject(where).getJSONArray("where");
            for (int i = 0; i < whereJson.length(); ++i) {
                final JSONObject item = whereJson.getJSONObject(i);
                final DataField dataField = new DataField();
                dataField.setId(item.getString("fieldId"));

                final AdvancedSearchCondition condition = AdvancedSearchCondition.getByOperator(item.getString("operator"));
                final String comparator = item.getString("comparator");
                final String value = item.getString("value");

                final WhereItem queryItem = new WhereItem(dataField, condition, value, comparator);
                items.add(queryItem);
            }
        }
        return items;
    }

    @JavascriptInterface
    public void datasourcesAddData(final String onsuccess, final String onfailure, final String datasourceName, final String strData) {
        logMethodCall("datasourcesAddData", onsuccess, onfailure, datasourceName, strData);
        try {
            final DataSource dataSource = getDataSourceByName(datasourceName);

            // Checked explicitly so the failure message names the datasource.
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }

            // Non-string JSON values are turned into text by parseDataString.
            final Map<String, String> data = parseDataString(strData);

            if (data.isEmpty()) {
                throw new Exception("Empty data map!");
            }

            // Passes on the add result's isSuccess as "true" or "false".
            call(onsuccess, Boolean.toString(DataSourceManager.getInstance().add(dataSource.getId(), data).isSuccess()));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesUpdateData(final String onsuccess, final String onfailure,
                                      final String datasourceName, final String strData, final String where) {
        logMethodCall("datasourcesUpdateData", onsuccess, onfailure, datasourceName, strData, where);

        try {
            final DataSource dataSource = getDataSourceByName(datasourceName);

            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }

            final Map<String, String> data = parseDataString(strData);
            if (data.isEmpty()) {
                throw new Exception("Empty data map!");
            }

            // An empty or blank where matches and updates every record of the datasource.
            final List<WhereItem> items = getAdvancedSearchQueryItems(where);

            // Matching records are fetched first and then updated one by one by primary key; a
            // failing record is logged and skipped, so "true" can follow a partial update.
            for (final DatasourceItem record : selectItems(dataSource.getId(), items, null)) {
                try {
                    DataSourceManager.getInstance().update(dataSource.getId(), record.getPrimaryKey(), data);
                } catch (Exception e) {
                    Timber.e(e, "Can't update record in Datasource:" + dataSource.getName() + new JSONObject(record.getRawValues()).toString());
                }
            }

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesDeleteData(final String onsuccess, final String onfailure, final String datasourceName, final String where) {
        logMethodCall("datasourcesDeleteData", onsuccess, onfailure, datasourceName, where);
        try {
            final DataSource dataSource = getDataSourceByName(datasourceName);

            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }

            final List<WhereItem> items = getAdvancedSearchQueryItems(where);

            // Same pattern as the update: each matching record is removed by primary key, and
            // failures are logged and skipped.
            for (final DatasourceItem record : selectItems(dataSource.getId(), items, null)) {
                try {
                    DataSourceManager.getInstance().remove(dataSource.getId(), record.getPrimaryKey());
                } catch (Exception e) {
                    Timber.e(e, "Can't delete record in Datasource:" + dataSource.getName() + ", " + new JSONObject(record.getRawValues()).toString());
                }
            }

            call(onsuccess, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    /**
     * Flattens a JSON object into string pairs; getString converts other types, so
     * {"n":5,"b":true} gives "5" and "true", and a nested object becomes its JSON text.
     */
    private Map<String, String> parseDataString(final String data) throws JSONException {
        final Map<String, String> map = new HashMap<>();
        final JSONObject dataJSON = new JSONObject(data);
        final Iterator<String> keys = dataJSON.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = dataJSON.getString(key);
            map.put(key, value);
        }
        return map;
    }

    @JavascriptInterface
    public void log(final String text) {
        // Writes page text to the info log directly, without the logMethodCall formatting.
        Timber.i(text);
    }


    @JavascriptInterface
    public void toolsMd5(final String onsuccess, final String onfailure, final String data) {
        logMethodCall("toolsMd5", onsuccess, onfailure, data);
        try {
            final String md5Hash = Md5.md5(data);
            call(onsuccess, md5Hash);
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsWebRequest(final String onsuccess, final String onfailure, final String address, final String encoding, final String method, final String data) {
        logMethodCall("toolsWebRequest",
                onsuccess, onfailure, address, encoding, method, data);
        // Runs the request on the io scheduler, off the JavaScript bridge thread; both outcomes
        // come back through call, which posts to the UI thread.
        Single.fromCallable(() -> {
            // The data goes as the body where the method takes one, else as the address's query.
            final boolean hasBody = HttpMethod.permitsRequestBody(method);
            // Methods without a body get the data as a query: address "x?a=1" with data "b=2"
            // becomes "x?a=1&b=2", and "x" becomes "x?b=2"; empty data leaves the address
            // unchanged.
            final String url = hasBody || StringUtils.isEmpty(data) ? address : address + (address.indexOf('?') != -1 ? '&' : '?') + data;
            // Sent form-encoded, with the body text encoded in the charset named by encoding.
            final RequestBody body = hasBody ? RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=" + encoding), data) : null;
            try (Response response = HttpClientFactory.createHttpClient()
                    .newCall(new Request.Builder().url(url).method(method, body).build()).execute()) {
                // A non-2xx status becomes an IOException such as "404 Not Found", which reaches
                // onfailure.
                if (!response.isSuccessful()) {
                    throw new IOException(response.code() + " " + response.message());
                }
                // The try-with-resources block closes the response after its body is read.
                return response.body().string();
            }
        }).subscribeOn(Schedulers.io()).subscribe(text -> call(onsuccess, text), e -> {
            Timber.e(e);
            call(onfailure, e.getMessage());
        });
    }

    @JavascriptInterface
    public void toolsCurrentDirectory(final String onsuccess, final String onfailure) {
        logMethodCall("toolsCurrentDirectory", onsuccess, onfailure);

        try {
            call(onsuccess, workingDirectory.getAbsolutePath());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsLocationDialog(final String onsuccess, final String onfailure, final String loc) {
        // A missing or malformed loc is only logged, and the dialog then opens without starting
        // coordinates; the result returns under code 1452 as lat, lng and address.
        try {
            final Intent intent = new Intent(context, LocationInActivity.class);
            try {
                final JSONObject pos = new JSONObject(loc);
                intent.putExtra("longitude", pos.getDouble("lng"));
                intent.putExtra("latitude", pos.getDouble("lat"));
            } catch (JSONException e) {
                Timber.e(e);
            }
            logMethodCall("toolsLocationDialog", onsuccess, onfailure);
            intent.putExtra("successCallback", onsuccess);
            intent.putExtra("failureCallback", onfailure);
            tempSuccessMethod = onsuccess;
            tempFailMethod = onfailure;
            ((Activity) context).startActivityForResult(intent, 1452);
        } catch (Exception e) {
            // Failures to start the dialog are only logged; the page gets no callback.
            Timber.e(e);
        }
    }

    @JavascriptInterface
    public void toolsZipDecompress(final String onsuccess, final String onfailure, final String fromPath, final String toPath) {
        try {
            final File fromFile = new File(fromPath);
            final File toFile = new File(toPath);
            // Both paths are used as given; success returns the absolute path of toPath.
            FileUtils.unzip(fromFile, toFile);
            call(onsuccess, toFile.getAbsolutePath());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsZipCompress(final String onsuccess, final String onfailure, final String data, final String toPath) {
        try {
            // data is a JSON array of file paths; each readable file becomes one entry named by
            // its base name, so folders are not kept, and two files with the same name make
            // ZipOutputStream throw on the duplicate entry. Missing or unreadable paths are
            // skipped.
            final JSONArray list = new JSONArray(data);
            final File zipFile = new File(toPath);
            final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));

            // 2 KiB copy buffer reused for every entry.
            final byte[] buf = new byte[1024 * 2];

            for (int i = 0; i < list.length(); i++) {
                final String file = list.getString(i);
                final File currentFile = new File(file);

                if (currentFile.exists() && currentFile.canRead()) {
                    final FileInputStream in = new FileInputStream(currentFile);
                    final BufferedInputStream bin = new BufferedInputStream(in);
                    final ZipEntry zipEntry = new ZipEntry(currentFile.getName());
                    out.putNextEntry(zipEntry);

                    int len;
                    while ((len = bin.read(buf, 0, buf.length)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    bin.close();
                }
            }
            out.close();

            // Returns toPath as given, not made absolute.
            call(onsuccess, zipFile.getPath());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }


    @JavascriptInterface
    public void toolsShowSettings(final String onsuccess, final String onfailure) {
        logMethodCall("toolsShowSettings", onsuccess, onfailure);

        // Result code 1453 always yields "true" in onActivityResult, whatever happened in
        // settings.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("successCallback", onsuccess);
        intent.putExtra("failureCallback", onfailure);
        tempSuccessMethod = onsuccess;
        tempFailMethod = onfailure;
        ((Activity) context).startActivityForResult(intent, 1453);
    }

    @JavascriptInterface
    public void toolsDownload(final String onsuccess, final String onfailure, final String address, final String toPath) {

        // Blocking download through URL.openStream into toPath, replacing any existing file;
        // success returns the path as given.
        try {
            final URL url = new URL(address);
            final File file = new File(toPath);
            final FileOutputStream out = new FileOutputStream(file);
            final InputStream in = url.openStream();
            ByteStreams.copy(in, out);
            in.close();
            out.close();
            call(onsuccess, file.getPath());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsColorTheme(final String onsuccess, final String onfailure) {
        logMethodCall("toolsColorTheme", onsuccess, onfailure);
        try {
            // Each nested object is put into its parent before being filled; the parent holds the
            // object itself, so the later puts show up in the output.
            final JSONObject theme = new JSONObject();
            final AppTheme appTheme = NorranexApplication.getAppTheme();

            final JSONObject viewTheme = new JSONObject();
            theme.put("viewTheme", viewTheme);
            viewTheme.put("backgroundColor", colorToJson(appTheme.getBackgroundColor()));

            final JSONObject navBarTheme = new JSONObject();
            theme.put("navBarTheme", navBarTheme);
            // Style and translucency are fixed strings rather than values read from the theme.
            navBarTheme.put("style", "Default");
            navBarTheme.put("translucent", "false");
            navBarTheme.put("tintColor", colorToJson(appTheme.getNavBarColor()));

            final JSONObject searchBarTheme = new JSONObject();
            theme.put("searchBarTheme", searchBarTheme);
            searchBarTheme.put("style", "Default");
            searchBarTheme.put("translucent", "false");
            searchBarTheme.put("tintColor", colorToJson(appTheme.getSearchBackgroundColor()));

            final JSONObject segmentedControlTheme = new JSONObject();
            // Always sent as an empty object.
            theme.put("segmentedControlTheme", segmentedControlTheme);

            final JSONObject tableTheme = new JSONObject();
            theme.put("tableTheme", tableTheme);
            tableTheme.put("sectionTextColor", colorToJson(appTheme.getListBackgroundColor()));

            final JSONObject headerTheme = new JSONObject();
            tableTheme.put("headerTheme", headerTheme);
            headerTheme.put("backgroundColor", colorToJson(appTheme.getListHeaderColor()));
            headerTheme.put("textColor", colorToJson(appTheme.getListTextColor()));

            final JSONObject cellTheme = new JSONObject();
            tableTheme.put("cellTheme", cellTheme);
            cellTheme.put("backgroundColor", colorToJson(appTheme.getListBackgroundColor()));
            cellTheme.put("altBackgroundColor", colorToJson(appTheme.getListAltBackgroundColor()));
            cellTheme.put("textColor", colorToJson(appTheme.getListTextColor()));


            final JSONObject buttonTheme = new JSONObject();
            theme.put("buttonTheme", buttonTheme);
            final ControlTheme appButtonTheme = appTheme.getButtonTheme();
            buttonTheme.put("font", appTheme.getGlobalFont());
            buttonTheme.put("backgroundColor", colorToJson(appButtonTheme.getBackgroundColor()));
            buttonTheme.put("titleColor", colorToJson(appButtonTheme.getTextColor()));

            call(onsuccess, theme.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    /**
     * Splits a packed ARGB int into 0–255 channels: 0xFF336699 gives red 51, green 102, blue 153,
     * alpha 255.
     */
    private JSONObject colorToJson(int color) throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("red", Color.red(color));
        obj.put("green", Color.green(color));
        obj.put("blue", Color.blue(color));
        obj.put("alpha", Color.alpha(color));
        return obj;
    }

    @JavascriptInterface
    public void toolsBase64Encode(final String onsuccess, final String onfailure, final String data) {
        logMethodCall("toolsBase64Encode", onsuccess, onfailure, data);
        try {
            // Encodes the UTF-8 bytes, so "hi" gives "aGk=".
            byte[] b = data.getBytes("UTF-8");

            final String encodedData = encodeString(b);

            call(onsuccess, encodedData);
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsBase64Decode(final String onsuccess, final String onfailure, final String data) {
        logMethodCall("toolsBase64Decode", onsuccess, onfailure, data);

        try {
            // Invalid Base64 throws IllegalArgumentException and reaches onfailure; the decoded
            // bytes become text in the platform default charset.
            String res = decodeString(data);
            call(onsuccess, res);
        } catch (Exception e) {
            Timber.e(e);
            call(onfailure, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsActionSheet(final String buttons, final String title, final String cancel) {
        logMethodCall("toolsActionSheet", buttons, title, cancel);

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title).setCancelable(true);

            final JSONArray buttonsArray = new JSONArray(buttons);

            String[] names = new String[buttonsArray.length()];
            final String[] scripts = new String[buttonsArray.length()];

            for (int i = 0; i < buttonsArray.length(); i++) {
                JSONObject button = buttonsArray.getJSONObject(i);
                names[i] = button.getString("btnName");
                scripts[i] = button.getString("btnAction");
            }

            // The tapped item's index picks the script, which is wrapped in an anonymous function
            // and loaded into the page on the UI thread.
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((Activity) context).runOnUiThread(new JsCall(view, "javascript: (function(){" + scripts[i] + "})();"));
                }
            });

            // Stored in the field so the catch below can dismiss a dialog that was already
            // created.
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Timber.e(e);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Standard Base64 alphabet with padding.
     */
    private String encodeString(final byte[] data) {
        return BaseEncoding.base64().encode(data);
    }

    private String decodeString(final String data) {
        final byte[] decoded = BaseEncoding.base64().decode(data);
        return new String(decoded);
    }

    /**
     * Builds "javascript:name(arg1,arg2);" with every argument JSON-quoted, so quotes and newlines
     * in data stay inside string literals: call("ok", "a\"b") gives javascript:ok("a\"b");. The
     * method name is inserted as is. The script is posted to the UI thread because
     * JavascriptInterface methods run on a background thread, while the WebView must be touched
     * only on the UI thread.
     */
    private void call(final String method, final String... args) {
        StringBuilder sb = new StringBuilder();

        sb.append("javascript:");
        sb.append(method);
        sb.append('(');

        for (int i = 0; i < args.length; i++) {
            sb.append(JSONObject.quote(args[i]));
            if (i < args.length - 1) {
                sb.append(',');
            }
        }
        sb.append(");");

        final String jsScript = sb.toString();

        Timber.d("Call: " + jsScript);
        ((Activity) context).runOnUiThread(new JsCall(view, jsScript));
    }

    /**
     * Formats a call for the info log, e.g. logMethodCall("getPhoto", "ok", "fail", "80", null)
     * gives "getPhoto(ok, fail, 80, null)".
     */
    private void logMethodCall(final String methodName, final String... params) {
        StringBuilder builder = new StringBuilder();
        builder.append(methodName);
        builder.append('(');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }

            builder.append(params[i]);
        }
        builder.append(')');

        Timber.i(builder.toString());
    }

    /**
     * Serialises with Gson using DataSourceTypeAdapterFactory; null when no datasource carries
     * that name.
     */
    private String getDataSourceJson(final String datasourceName) {
        final DataSource dataSource = getDataSourceByName(datasourceName);
        if (dataSource == null) {
            return null;
        }

        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DataSourceTypeAdapterFactory()).create();
        return gson.toJson(dataSource);
    }

    /**
     * Linear scan over every datasource; when several share a name, the last in iteration order
     * wins. Null when no config is loaded or nothing matches.
     */
    private DataSource getDataSourceByName(final String name) {
        final Config config = NorranexApplication.getConfig();
        if (config == null) {
            return null;
        }

        DataSource result = null;

        for (DataSource ds : config.getDataSources().values()) {
            if (ds.getName().equals(name)) {
                result = ds;
            }
        }

        return result;
    }

    /**
     * Latitude goes under "ltd", unlike getLocation's "lat"; registrationType and expirationDate
     * are always empty strings.
     */
    private JSONObject userLoginInfoToJson(UserLoginInfo userInfo) throws JSONException {
        JSONObject userLoginInfo = new JSONObject();

        userLoginInfo.put("userId", userInfo.getId());
        userLoginInfo.put("userName", userInfo.getName());
        userLoginInfo.put("emailAddress", userInfo.getEmail());

        JSONObject locationJson = new JSONObject();

        locationJson.put("ltd", userInfo.getLatitude());
        locationJson.put("lng", userInfo.getLongitude());

        userLoginInfo.put("location", locationJson);

        userLoginInfo.put("userType", userInfo.getUserType());
        userLoginInfo.put("memberId", userInfo.getMemberId());

        userLoginInfo.put("registrationType", StringUtils.EMPTY);
        userLoginInfo.put("expirationDate", StringUtils.EMPTY);

        return userLoginInfo;
    }

    /**
     * Turns items into maps keyed by field name, looking each value up by field id in the item's
     * raw values; a field with no stored value maps to null.
     */
    private List<Map> selectFromDatasource(final int dataSourceId, final List<WhereItem> whereItems, final String order) throws Exception {
        final List<Map> records = new ArrayList<>();
        final DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        for (final DatasourceItem item : selectItems(dataSourceId, whereItems, order)) {
            final Map<String, String> record = new HashMap<>();
            for (final DataField field : dataSource.getFields().values()) {
                record.put(field.getName(), item.getRawValues().get(field.getId()));
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Page size Integer.MAX_VALUE fetches every matching item in one page. order is "fieldId
     * [asc|desc]": "price DESC" sorts by price descending, while "price" or "price foo" sorts
     * ascending; words after the second are ignored.
     */
    private List<DatasourceItem> selectItems(final int dataSourceId, final List<WhereItem> whereItems, final String order) throws Exception {
        final SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(Integer.MAX_VALUE);
        if (whereItems != null) {
            query.setWhereItems(whereItems);
        }
        if (StringUtils.isNotBlank(order)) {
            final String[] parts = order.trim().split("\\s+");
            final SortOption sortOption = new SortOption();
            sortOption.setFieldId(parts[0]);
            sortOption.setSortType(parts.length > 1 && SortOption.DESC_SORT_TYPE.equalsIgnoreCase(parts[1]) ? SortOption.DESC_SORT_TYPE : SortOption.ASC_SORT_TYPE);
            sortOption.setChecked(true);
            query.setSortOptions(Arrays.asList(sortOption));
        }
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    /**
     * The first IPv4 address of the device's network interfaces that is not the loopback one, else the loopback's.
     */
    private static String getIpAddress() throws SocketException {
        // Interfaces and addresses are visited in the order the system lists them; a device on
        // Wi-Fi usually reports its local network address, and with no other IPv4 address the
        // result is 127.0.0.1.
        for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Runnable posted to the UI thread that loads a javascript: URL into the WebView, which runs
     * the script in the current page.
     */
    private static class JsCall implements Runnable {
        private String javascript;
        private final WebView view;

        public JsCall(final WebView view, final String javascript) {
            this.view = view;
            this.javascript = javascript;
        }

        @Override
        public void run() {
            view.loadUrl(javascript);
        }
    }
}
