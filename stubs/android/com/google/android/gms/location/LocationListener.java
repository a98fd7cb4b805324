// Stand-in for Play services location's LocationListener (com.google.android.gms:play-services-location):
// the fused location stand-in calls it with each fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
