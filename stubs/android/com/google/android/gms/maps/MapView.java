// Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: the view that shows a GoogleMap. It hands the map to getMapAsync's callback on the main thread,\n// draws it plainly (lines, circles, markers on a background of the map type's colour), shows a marker's info window\n// (title and snippet) over it, and turns taps and long presses into the map's clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final TextView infoWindow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private long downTime;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new GoogleMap(this, this::onMapChanged);
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setVisibility(GONE);
        infoWindow.setOnClickListener(v -> {
            Marker marker = map.shownInfoWindow();
            if (marker != null) {
                map.onInfoWindowTap(marker);
            }
        });
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    /**
     * This and the following lifecycle calls do nothing, and the map works whether or not they are
     * called; the Maps SDK's MapView needs them forwarded from its host.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    private void onMapChanged() {
        invalidate();
        Marker marker = map.shownInfoWindow();
        if (marker == null) {
            infoWindow.setVisibility(GONE);
            return;
        }
        String text = marker.getTitle() == null ? "" : marker.getTitle();
        if (!TextUtils.isEmpty(marker.getSnippet())) {
            text += "\n" + marker.getSnippet();
        }
        infoWindow.setText(text);
        infoWindow.setVisibility(VISIBLE);
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        infoWindow.measure(0, 0);
        infoWindow.setTranslationX(point.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(point.y - infoWindow.getMeasuredHeight() - 48 * map.density());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onMapChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and long presses are told apart; drags and pinches neither pan nor zoom the
        // camera as they do on a Maps SDK map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    // A long press is known only when the finger lifts after the timeout, not
                    // while it is still held as in the Maps SDK.
                    if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        map.onLongPress(downX, downY);
                    } else {
                        map.onTap(downX, downY);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(0xff2e4a2e);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(0xffd8d0b0);
                break;
            // MAP_TYPE_NONE falls here as well and gets the plain background, where the Maps SDK
            // draws no base map at all.
            default:
                canvas.drawColor(0xffeeeae0);
        }
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines()) {
            if (!line.isVisible()) {
                continue;
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                Point a = projection.toScreenLocation(points.get(i - 1));
                Point b = projection.toScreenLocation(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        for (Circle circle : map.circles()) {
            if (!circle.isVisible()) {
                continue;
            }
            Point c = projection.toScreenLocation(circle.getCenter());
            double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(circle.getCenter().latitude))
                    / Math.pow(2, map.getCameraPosition().zoom) / map.density();
            float radius = (float) (circle.getRadius() / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon == null && marker.getIcon() != null && marker.getIcon().getResourceId() != 0) {
                icon = BitmapFactory.decodeResource(getResources(), marker.getIcon().getResourceId());
            }
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.getAnchorU(), p.y - icon.getHeight() * marker.getAnchorV(), paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y - 12 * map.density(), 12 * map.density(), paint);
            }
        }
    }
}
