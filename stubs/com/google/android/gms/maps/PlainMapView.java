// Part of the Google Maps stand-in: the plain view of a SupportMapFragment. It draws a light
// background, the GoogleMap's polylines, markers and open info window, and turns taps into
// marker or map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

class PlainMapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFEEF0E6;

    private final GoogleMap mMap;
    private float mDownX;
    private float mDownY;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setWillNotDraw(false);
        map.setView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mMap.setSize(right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No map tiles are drawn in this stub, unlike Google's map view, only this flat colour
        // under the lines and markers.
        canvas.drawColor(BACKGROUND);
        Projection projection = mMap.getProjection();
        for (Polyline polyline : mMap.getPolylines()) {
            polyline.draw(canvas, projection);
        }
        for (Marker marker : mMap.getMarkers()) {
            marker.draw(canvas, projection);
        }
        View window = mMap.getInfoWindowView();
        if (window != null) {
            RectF pin = mMap.getInfoWindowMarker().getScreenBounds(projection);
            canvas.save();
            canvas.translate(pin.centerX() - window.getWidth() / 2f, pin.top - window.getHeight());
            window.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Unlike Google's map view, a drag never pans and a pinch never zooms: every event is
     * consumed, and only a release within the touch slop of its press counts as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY)
                < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tap(event.getX(), event.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection projection = mMap.getProjection();
        List<Marker> markers = mMap.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).getScreenBounds(projection).contains(x, y)) {
                mMap.performMarkerClick(markers.get(i));
                return;
            }
        }
        mMap.performMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }
}
