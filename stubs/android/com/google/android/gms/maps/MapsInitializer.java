// Stand-in for Google Maps' MapsInitializer (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS: the stand-in needs no Play services. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
