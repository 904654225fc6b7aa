package com.aldedor.valterex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps the map view so that info windows can be clicked. The map only draws an info window, so
 * this layout keeps the window's view as an invisible child and forwards to it the touches that
 * land where the map draws it. A tap on a marker also opens the marker's info window. Markers are
 * registered with their options and bitmap, which give where each pin and its window lie.
 */
public class MapViewWrapper extends FrameLayout {

    /**
     * Linked, so the touch loop visits markers in the order they were added, and the last match
     * wins where pins overlap.
     */
    private final Map<Marker, Pair<MarkerOptions, Bitmap>> mMarkers = new LinkedHashMap<>();
    private GoogleMap mMap;
    private int mTouchSlop;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;
    private boolean mTouchInInfoWindow;
    private Rect mInfoWindowRect;
    private Marker mTouchedMarker;
    private float mDownX;
    private float mDownY;

    public MapViewWrapper(Context context) {
        super(context);
    }

    /**
     * Must be called before touches are handled. Until then mMap is null and no pin is ever found.
     */
    public void setInfoWindowAdapter(Activity activity, GoogleMap map, final GoogleMap.InfoWindowAdapter adapter) {
        mMap = map;
        // The distance beyond which a touch is a drag rather than a tap on a marker.
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                setInfoWindow(marker, adapter.getInfoWindow(marker));
                // The same view the map draws, so its size gives where the drawn window lies.
                return mInfoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return adapter.getInfoContents(marker);
            }
        });
    }

    public void addMarker(Marker marker, MarkerOptions options, Bitmap bitmap) {
        mMarkers.put(marker, new Pair<>(options, bitmap));
    }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    private void setInfoWindow(Marker marker, View infoWindow) {
        // Only the latest window stays attached as a hidden child.
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
        }
        mInfoWindowMarker = marker;
        mInfoWindow = infoWindow;
        if (infoWindow != null) {
            // Attached but never drawn here (the map draws it), so its click handling runs.
            infoWindow.setVisibility(View.INVISIBLE);
            addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Where the marker's pin lies on screen, from its position, anchor and bitmap. */
    private Rect getPinRect(Marker marker) {
        Pair<MarkerOptions, Bitmap> pin = mMarkers.get(marker);
        if (pin == null || mMap == null) {
            return null;
        }
        Point p = mMap.getProjection().toScreenLocation(marker.getPosition());
        // Anchor (0.5, 1) and a 40×60 bitmap at screen point (200, 300) give the rect 180,240 to
        // 220,300.
        int left = Math.round(p.x - pin.first.getAnchorU() * pin.second.getWidth());
        int top = Math.round(p.y - pin.first.getAnchorV() * pin.second.getHeight());
        return new Rect(left, top, left + pin.second.getWidth(), top + pin.second.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mInfoWindowRect = null;
            // mInfoWindowMarker is set together with mInfoWindow, so it is not null here.
            Rect pin = mInfoWindow != null && mInfoWindowMarker.isInfoWindowShown()
                    ? getPinRect(mInfoWindowMarker) : null;
            if (pin != null) {
                // The window sits centred above the top of its pin.
                int left = pin.centerX() - mInfoWindow.getWidth() / 2;
                mInfoWindowRect = new Rect(left, pin.top - mInfoWindow.getHeight(),
                        left + mInfoWindow.getWidth(), pin.top);
            }
            // Decided on the down event; the whole gesture then goes to the window or to the map.
            mTouchInInfoWindow = mInfoWindowRect != null && mInfoWindowRect.contains(x, y);
            // Found before the map handles the touch, as handling it may move the camera.
            mTouchedMarker = null;
            for (Marker marker : mMarkers.keySet()) {
                Rect rect = getPinRect(marker);
                if (rect != null && rect.contains(x, y)) {
                    mTouchedMarker = marker;
                }
            }
        }
        if (mTouchInInfoWindow) {
            MotionEvent event = MotionEvent.obtain(ev);
            // Shifted into the window's own coordinates, as if it were laid out at that spot.
            event.offsetLocation(-mInfoWindowRect.left, -mInfoWindowRect.top);
            mInfoWindow.dispatchTouchEvent(event);
            event.recycle();
            // The map never sees touches that land in the window.
            return true;
        }
        // The map gets the touch first; the info window opens only after it.
        boolean handled = super.dispatchTouchEvent(ev);
        // A tap only when the finger moved less than the touch slop since the down event.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mTouchedMarker != null
                && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) < mTouchSlop) {
            mTouchedMarker.showInfoWindow();
        }
        return handled;
    }
}
