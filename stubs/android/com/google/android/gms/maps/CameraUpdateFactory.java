// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: makes camera moves (to a point, a zoom, or bounds fitted into the view).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition target(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition target(GoogleMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(latLng, now.zoom, now.tilt, now.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition target(GoogleMap map) {
                return new CameraPosition(latLng, zoom, 0, 0);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition target(GoogleMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(now.target, zoom, now.tilt, now.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, -1, -1, padding);
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition target(GoogleMap map) {
                // Before layout the view is 0 by 0, so w and h fall below 1 and the zoom drops to
                // MIN_ZOOM; the Maps SDK throws IllegalStateException for this update while the
                // map has no size.
                int w = (width < 0 ? map.width() : width) - 2 * padding;
                int h = (height < 0 ? map.height() : height) - 2 * padding;
                double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
                double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
                double tile = Projection.TILE * map.density();
                double zoom = GoogleMap.MAX_ZOOM;
                if (spanX > 0) {
                    zoom = Math.min(zoom, log2(Math.max(1, w) / (spanX * tile)));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, log2(Math.max(1, h) / (spanY * tile)));
                }
                zoom = Math.max(GoogleMap.MIN_ZOOM, zoom);
                double centerX = (Projection.worldX(bounds.northeast.longitude) + Projection.worldX(bounds.southwest.longitude)) / 2;
                double centerY = (Projection.worldY(bounds.southwest.latitude) + Projection.worldY(bounds.northeast.latitude)) / 2;
                return new CameraPosition(new LatLng(Projection.latitude(centerY), Projection.longitude(centerX)), (float) zoom, 0, 0);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
