// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: the image of a marker (a resource or a bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The Maps SDK's BitmapDescriptor is opaque and has neither getter.
     */
    public int getResourceId() {
        return resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
