// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
