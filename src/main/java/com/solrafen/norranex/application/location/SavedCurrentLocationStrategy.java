/*
 * Location strategy that tracks the device's real position and saves each accepted fix to
 * preferences. checkLocation asks for the location permissions and then for the required location
 * settings. subscribeToUpdates starts a single filtered update stream with this object as its only
 * listener. Each update that passes the BetterLocation filter is reverse-geocoded, saved as the
 * current location and address, and posted on the EventBus. singleUpdate reads the saved location
 * and asks the device only when none has been saved.
 */
package com.solrafen.norranex.application.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.AsyncGeocoder;
import com.solrafen.norranex.utils.LocationUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration;

import norranex.store2phone.com.permissiondispatcher.PermissionsReport;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener{
    private final LocationProviderSettings settings;
    private ReactiveLocationProvider locationProvider;

    private Observable<Location> locationUpdatesObservable;
    private Disposable disposable;
    /**
     * Built in init from the same request as the update stream, so the settings check covers the
     * accuracy and intervals actually requested.
     */
    private LocationSettingsRequest locationSettingsRequest;

    private CompositeDisposable geoDisposal;
    private AsyncGeocoder geocoder;

    public SavedCurrentLocationStrategy(Context context, AppPrefs prefs) {
        this(context, LocationProviderSettings.DEFAULT, prefs);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings settings, AppPrefs prefs) {
        super(prefs);
        this.settings = settings;
        geoDisposal = new CompositeDisposable();
        geocoder = new AsyncGeocoder(context);
        init(context.getApplicationContext());
    }

    private void init(Context applicationContext) {
        // Retrying on connection suspension keeps the update stream alive when the location client
        // connection is suspended.
        locationProvider = new ReactiveLocationProvider(
                applicationContext, ReactiveLocationProviderConfiguration
                .builder()
                .setRetryOnConnectionSuspended(true)
                .build());

        LocationRequest request = LocationRequest.create().setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());
        // setAlwaysShow(true) asks that the resolution dialog for location settings be shown.
        locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true).build();

        // The filter sits after retry, so filtered-out locations are dropped before they reach a
        // subscriber, and the save and post in onLocationUpdated do not run for them.
        locationUpdatesObservable = locationProvider
                .getUpdatedLocation(request)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation(appPrefs))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    @Override
    public Single<Boolean> checkLocation(final RxPermissionDispatcherActivity activity) {
        // Both the coarse and the fine permission are requested in one report. singleOrError turns
        // the report stream into a single result and signals an error if it does not emit exactly
        // one item.
        return new RxPermissionDispatcher(activity).requestReport("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
                .flatMapSingle((PermissionsReport authorizationReport) -> {
                    // A permission missing from the manifest cannot be granted at runtime, so the
                    // user is shown an error message and the result is false.
                    if (!authorizationReport.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return Single.just(false);
                    }
                    if (authorizationReport.isAllPermissionsGranted()) {
                        return checkLocationSettings(activity);
                    }
                    // Permissions that were denied give false without checking settings.
                    return Single.just(false);
                }).singleOrError();
    }

    public Single<Boolean> checkLocationSettings(final RxPermissionDispatcherActivity activity) {
        // Only the first settings result is used.
        return Single.fromObservable(locationProvider.checkLocationSettings(locationSettingsRequest).take(1))
                .flatMap((LocationSettingsResult locationSettingsResult) -> {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS: {
                            return Single.just(true);
                        }
                        // The settings are off but can be fixed, so the dispatcher shows the
                        // system resolution, and its outcome becomes the result.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            RxPermissionDispatcher dispatcher = new RxPermissionDispatcher(activity);
                            return dispatcher.requestLocationSettings(locationSettingsResult).singleOrError();
                        }
                        // Settings that cannot be changed give false.
                        default: {
                            return Single.just(false);
                        }
                    }
                });
    }

    @Override
    public void subscribeToUpdates() {
        // Prevents a second stream while one is active. After unsubscribeToUpdates, a new call
        // subscribes again.
        if (isConnected()) {
            return;
        }

        // The strategy is its own and only listener, so every delivered update goes through
        // onLocationUpdated.
        LocationSubscriber locationSubscriber = new LocationSubscriber(Collections.<OnLocationUpdatedListener>singletonList(this));
        disposable = locationUpdatesObservable.subscribeWith(locationSubscriber);
    }

    @Override
    public Single<Location> singleUpdate() {
        final Location cachedLastLocation = getLocation();
        // A latitude of exactly 0 is treated as no saved location, and a fresh fix is requested.
        // The new fix is saved through setLocation and emitted to the caller.
        if (cachedLastLocation.getLatitude() == 0) {
            LocationRequest request = LocationRequest.create();
            // Runs on the io scheduler without observeOn, so setLocation runs on the thread that
            // delivers the location.
            return locationProvider.getUpdatedLocation(request).subscribeOn(Schedulers.io()).flatMap((Location location) -> {
                setLocation(location);
                return Single.just(location).toObservable();
            }).first(cachedLastLocation);
        }
        return Single.just(cachedLastLocation);
    }

    @Override
    public void unsubscribeToUpdates() {
        if (isConnected()) {
            disposable.dispose();
        }
    }

    private boolean isConnected() {
        return disposable != null && !disposable.isDisposed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // The address is looked up before either value is saved, so listeners on the bus receive
        // the location and address together.
        Address address = LocationUtils.getAddressByLocation(location);
        setLocation(location);
        setAddress(address);
        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors are only logged at debug level. Nothing is saved or posted for them.
        Timber.d(throwable, "Error occurred");
    }
}
