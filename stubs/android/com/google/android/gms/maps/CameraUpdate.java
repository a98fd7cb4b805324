// Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: a move of the camera, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** Where the camera of the map goes. */
    abstract CameraPosition target(GoogleMap map);
}
