/*
 * Streams periodic device location updates to registered listeners. The location request and its
 * Rx pipeline are built once in the constructor. onStartUpdate subscribes a LocationSubscriber
 * wrapping the listener list, and onStopUpdate disposes that subscription. Requests run on the io
 * scheduler and results are delivered on the main thread.
 */
package com.solrafen.norranex.application.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

public class CurrentLocationProvider {

    private final LocationProviderSettings settings;
    private final Context context;
    private ReactiveLocationProvider locationProvider;
    private Observable<Location> locationObservable;
    private Disposable disposable;
    /**
     * Passed to each new LocationSubscriber, so listeners added or removed here are the ones that
     * subscriber is given.
     */
    private List<OnLocationUpdatedListener> listeners = new ArrayList<>();

    public CurrentLocationProvider(Context context) {
        this.context = context.getApplicationContext();
        // Requests an update every 60000 ms (one minute), accepting updates as often as every
        // 30000 ms. Other values come from the builder's defaults.
        settings = new LocationProviderSettings.Builder()
                .setUpdateInterval(60000L)
                .setFastestUpdateInterval(30000L)
                .build();
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest request = LocationRequest.create().setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        // If no update arrives within the maximum interval, timeout raises an error and retry
        // resubscribes, up to the configured count. After that the error reaches the subscriber.
        locationObservable = locationProvider
                .getUpdatedLocation(request)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * At most one active subscription exists at a time. A second call while subscribed does
     * nothing, and a call after onStopUpdate starts a new subscription.
     */
    public void onStartUpdate() {
        if (isConnect()) {
            return;
        }

        disposable = locationObservable.subscribeWith(new LocationSubscriber(listeners));
    }

    public void onStopUpdate() {
        if (isConnect()) {
            disposable.dispose();
        }
    }

    private boolean isConnect() {
        return disposable != null && !disposable.isDisposed();
    }


    /**
     * Does not check for duplicates, so the same listener can be added more than once.
     */
    public void addLocationUpdateListener(OnLocationUpdatedListener listener) {
        listeners.add(listener);
    }

    /**
     * A null listener is ignored. Only the first equal entry is removed, so a listener added twice
     * needs two removals.
     */
    public void removeLocationUpdateListener(OnLocationUpdatedListener listener) {
        if (listener == null) {
            return;
        }

        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }
}
