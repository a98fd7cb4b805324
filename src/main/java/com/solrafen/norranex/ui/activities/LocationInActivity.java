/*
 * Lets the user pick a location on a Google map and returns it to the calling activity. The start
 * position comes from the latitude/longitude extras or, when either is zero, from one fix of the
 * app's location provider. Once a position is known, initMap requests the map asynchronously;
 * onMapReady adds a map type spinner to the toolbar, and renderMap places the marker. Map taps and
 * addresses from CustomLocationDialog move that one marker through setCurrentPosition. The done
 * item snapshots the map to a JPEG and returns position, map type, file URI and address, while
 * back returns RESULT_CANCELED.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.activities.settings.CustomLocationDialog;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class LocationInActivity extends BaseActivity implements OnMapReadyCallback, GoogleMapListener {

	/**
	 * Null until onMapReady runs and again after onDestroy, so every use checks it first.
	 */
	private GoogleMap googleMap = null;
	/**
	 * A GoogleMap.MAP_TYPE_* value. It is read from the extras, changed by the spinner, and
	 * returned in the result intent.
	 */
	private int mapType;
	/**
	 * Null until it comes from the extras, a location fix, a map tap, the address dialog or a
	 * result intent.
	 */
	private LatLng currentPosition = null;
	private boolean firstRun = true;

	/**
	 * The only marker on the map. setCurrentPosition moves it instead of adding another.
	 */
	private Marker marker;
	/**
	 * Holds the location fix subscriptions so that onDestroy can cancel them.
	 */
	private CompositeDisposable compositeDisposable = new CompositeDisposable();

	@Override
	public void handleCreate(Intent intent, Bundle savedInstanceState) {
		inflateContent(R.layout.location_input);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

        try {
            Intent input = getIntent();
            Bundle b = input.getExtras();
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			if (b != null) {
				mapType = b.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
			}
			double longitude = 0;
			double latitude = 0;
			try {
				if (b != null) {
					longitude = b.getDouble("longitude");
					latitude = b.getDouble("latitude");
				}
	            // A zero in either coordinate counts as no position. For example, latitude 0 with
	            // longitude 30 still requests a fix, and the extras are ignored.
	            if (longitude != 0 && latitude != 0) {
					currentPosition = new LatLng(latitude, longitude);
					initMap();
	            } else {
					compositeDisposable.add(NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
							.singleUpdate()
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
	                        .subscribe(locationInfo -> {
								currentPosition = new LatLng(locationInfo.getLatitude(), locationInfo.getLongitude());
								initMap();
	                        }, throwable -> Timber.e(throwable))
	                );
				}
			} catch (Exception e) {
				Timber.e(e);
			}

		} catch (Exception e) {
			Timber.e(e, "On location input");
		}

	}

	private void initMap() {
		getMapFragment().getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		googleMap = null;
		// Disposing cancels pending fixes, so their callbacks cannot call initMap after the
		// activity is destroyed.
		if (!compositeDisposable.isDisposed()) {
			compositeDisposable.dispose();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only currentPosition changes here; the marker and camera stay where they are.
		if (requestCode == 248 && resultCode == RESULT_OK) {
			double latitude = data.getDoubleExtra("latitude", 0);
			double longitude = data.getDoubleExtra("longitude", 0);
			currentPosition = new LatLng(latitude, longitude);
        }
    }


	@Override
	public void onMapReady(final GoogleMap map) {
		// Stored before renderMap, which returns early with a toast when googleMap is null.
		googleMap = map;
		// The spinner is inflated with the action bar's themed context so it matches the toolbar
		// styling, then added as the toolbar's first child.
		Spinner mapTypeSpinner = (Spinner) LayoutInflater.from(getSupportActionBar().getThemedContext())
				.inflate(R.layout.toolbar_spinner, getToolbar(), false);
		initMapTypeSpinner(mapTypeSpinner);
		getToolbar().addView(mapTypeSpinner, 0);

		renderMap();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped on the first resume because handleCreate already requested a fix. Later resumes
		// retry only if no position is known yet, and set up the map if it is not ready.
		if (firstRun) {
			firstRun = false;
		} else {
			if (currentPosition == null) {
				compositeDisposable.add(NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
						.singleUpdate()
                        .subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(locationInfo -> {
							currentPosition = new LatLng(locationInfo.getLatitude(), locationInfo.getLongitude());
                            // If the map is not ready yet, the marker is drawn later by renderMap
                            // using the position just stored.
                            if (googleMap == null) {
                                initMap();
                                return;
                            }
                            if (marker != null) {
                                marker.setPosition(currentPosition);
                            }
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                        }, throwable -> Timber.e(throwable))
                );
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.location_input_activity_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_choose_location:
				chooseLocation();
                handled = true;
				break;
			case R.id.menu_done:
				done();
                handled = true;
				break;
		}
		// Unhandled items fall through to the base activity's handling.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	@Override
	public void setGoogleMapType(int type) {
		this.mapType = type;
	}

	/**
	 * Returns null when the map is not ready, so callers must allow for a null marker.
	 */
	public Marker addMarker(LatLng latLng) {
		Marker marker = null;
		if (null != googleMap) {
			marker =
                    googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
            }

		return marker;
	}

	/**
	 * fileUri must be non-null because toString() is called on it. The address is looked up from
	 * the coordinates while the intent is built.
	 */
	public static Intent buildIntentResult(LatLng position, int mapType, Uri fileUri) {
		Intent intent = new Intent();
		intent.putExtra("longitude", position.longitude);
		intent.putExtra("latitude", position.latitude);
		intent.putExtra("mapType", mapType);
		intent.putExtra("file", fileUri.toString());
		intent.putExtra("address", LocationUtils.getAddressStringByLocation(position.latitude, position.longitude));

		return intent;
	}

	@Override
	protected void onBack() {
		setResult(Activity.RESULT_CANCELED);
		super.onBack();
	}

	private void renderMap() {
		if (googleMap == null) {
			Toast.makeText(this, Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
			return;
		}

		googleMap.setMapType(mapType);

		googleMap
                .setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
                    public void onMapClick(LatLng latLng) {
						LocationInActivity.this.setCurrentPosition(latLng);
                }
            });

		// Zoom level 13 is used here and wherever the camera follows a new position.
		if (currentPosition != null) {

			marker = addMarker(currentPosition);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
		}

	}

    /**
     * Without a map, addMarker returns null, so only the position is stored and the next
     * setCurrentPosition call tries again to add the marker.
     */
    private void setCurrentPosition(LatLng latLng) {
        this.currentPosition = latLng;
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
			marker = addMarker(latLng);
        }
	}

    /**
     * Does nothing while the map is null. The snapshot is taken asynchronously, and the activity
     * finishes inside the callback once the result is set.
     */
    private void done() {
        if (googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    final Activity activity = LocationInActivity.this;
                    try {
						File file = InternalStorageProvider.getInstance().getAppStorage().thumbnails()
								.newFile(Long.toString(System.currentTimeMillis()) + ".jpg");

                        try (FileOutputStream out = new FileOutputStream(file)) {
                            snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        Uri fileUri = Uri.fromFile(file);
                        activity.setResult(RESULT_OK, LocationInActivity.buildIntentResult(currentPosition, mapType, fileUri));
                    } catch (IOException e) {
                        Timber.e(e);

                        // If the file cannot be written, the caller gets RESULT_CANCELED, but the
                        // activity still finishes.
                        activity.setResult(RESULT_CANCELED);
                    }
                    activity.finish();
                }
            });
        }
    }

	private void chooseLocation() {
		CustomLocationDialog dialog = new CustomLocationDialog(this);
        dialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
            @Override
			public void onCustomLocationDialogAddressSelected(Address address) {
				setCurrentPosition(new LatLng(address.getLatitude(), address.getLongitude()));
				// Reads the map again when the address arrives, because the map may not have been
				// ready when the dialog opened.
				GoogleMap googleMap = getGoogleMap();
				if (googleMap != null) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
				}
			}
		});
		dialog.show();
		}

	private MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
	}

	/**
	 * Spinner positions 0, 1 and 2 match normal, satellite and hybrid. Any other mapType selects
	 * position 0 but leaves mapType unchanged.
	 */
	private void initMapTypeSpinner(Spinner mapTypeSpinner) {
		final String standard = Utils.getLocalString("standardType", "Standard");
		final String satellite = Utils.getLocalString("satelliteType", "Satellite");
		final String hybrid = Utils.getLocalString("hybridType", "Hybrid");

		final ImmutableList<String> list = FluentIterable.of(standard, satellite, hybrid).toList();

		mapTypeSpinner.setAdapter(
				new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.support_simple_spinner_dropdown_item, list)
		);
		int selectedType = 0;
		switch (mapType) {
			case GoogleMap.MAP_TYPE_NORMAL:
				selectedType = 0;
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				selectedType = 1;
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				selectedType = 2;
				break;
		}
		mapTypeSpinner.setSelection(selectedType);

		mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (googleMap == null) {
					Toast.makeText(view.getContext(), "map is unavailable", Toast.LENGTH_LONG).show();
					return;
				}

				// Maps the chosen label back to a map type by comparing it with the three
				// localized labels.
				final String selectedItem = list.get(i);

				if (standard.equals(selectedItem)) {
					mapType = GoogleMap.MAP_TYPE_NORMAL;
				}
				if (satellite.equals(selectedItem)) {
					mapType = GoogleMap.MAP_TYPE_SATELLITE;
				}
				if (hybrid.equals(selectedItem)) {
					mapType = GoogleMap.MAP_TYPE_HYBRID;
				}
				googleMap.setMapType(mapType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}
}
