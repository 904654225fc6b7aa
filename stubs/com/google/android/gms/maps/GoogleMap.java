// Stand-in for Google Maps' GoogleMap: keeps markers, polylines, camera and listeners and calls the
// listeners when asked. A test (or the plain view, on a tap) clicks with performMarkerClick /
// performMapClick and reads getMarkers(), getPolylines() and getCameraPosition().
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps map state and calls listeners only when asked, with no tiles, gestures or network; the
 * library draws the map itself and raises these events from real touches and camera moves.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private InfoWindowAdapter mInfoWindowAdapter;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;
    private View mView;
    private int mWidth;
    private int mHeight;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Ignored in this stub; the library shows the my-location layer and needs a location
     * permission for it.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        invalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Called once the map view has been laid out, at once (posted) when it already has been. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mWidth > 0) {
            postMapLoaded();
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mWidth, mHeight, mPadding);
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Jumps at once; the camera-change listener and the callback run on the next main-looper turn. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored here; the library animates over that time and calls onCancel when
        // another move interrupts it, which this stub never does.
        final CameraPosition position = update.apply(mCamera,
                mWidth - mPadding[0] - mPadding[2], mHeight - mPadding[1] - mPadding[3]);
        mCamera = position;
        invalidate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        invalidate();
        return polyline;
    }

    /**
     * Neither this nor getPolylines exists on the library's GoogleMap.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** A tap on a marker: its listener, and unless that consumes it, centre on it and open its info window. */
    public void performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(),
                mCamera.zoom, mCamera.tilt, mCamera.bearing)));
        marker.showInfoWindow();
    }

    /** A tap on the map away from markers: closes the info window and calls the map-click listener. */
    public void performMapClick(LatLng point) {
        showInfoWindow(null);
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /** Opens the marker's info window (from the adapter, else its title), or closes it for null. */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        // Here the default window shows only the title; the library's default window also shows
        // the snippet below it.
        if (window == null && marker != null && marker.getTitle() != null && mView != null) {
            TextView title = new TextView(mView.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(Color.WHITE);
            title.setTextColor(Color.BLACK);
            title.setPadding(16, 8, 16, 8);
            window = title;
        }
        if (window != null) {
            window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        mInfoWindowMarker = window != null ? marker : null;
        mInfoWindow = window;
        invalidate();
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    public View getInfoWindowView() {
        return mInfoWindow;
    }

    /** Takes a removed marker or polyline off the map. */
    public void remove(Object shape) {
        mMarkers.remove(shape);
        mPolylines.remove(shape);
        if (shape == mInfoWindowMarker) {
            showInfoWindow(null);
        }
        invalidate();
    }

    public void invalidate() {
        if (mView != null) {
            mView.invalidate();
        }
    }

    void setView(View view) {
        mView = view;
    }

    void setSize(int width, int height) {
        boolean firstLayout = mWidth <= 0 && width > 0;
        mWidth = width;
        mHeight = height;
        // Here the callback fires on first layout; the library waits until the map has finished
        // rendering.
        if (firstLayout && mOnMapLoadedCallback != null) {
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapLoadedCallback != null) {
                    mOnMapLoadedCallback.onMapLoaded();
                    mOnMapLoadedCallback = null;
                }
            }
        });
    }
}
