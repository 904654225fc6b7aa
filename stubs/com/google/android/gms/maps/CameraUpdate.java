// Stand-in for Google Maps' CameraUpdate: a new camera position, or bounds to fit into the view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update, for a view whose usable area is width x height pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mBounds == null) {
            return mPosition;
        }
        float zoom = current.zoom;
        int w = width - 2 * mPadding;
        int h = height - 2 * mPadding;
        // A view not yet laid out keeps the zoom here, where Google Maps throws.
        if (w > 0 && h > 0) {
            double lngSpan = Math.max(mBounds.northeast.longitude - mBounds.southwest.longitude, 1e-9);
            double latSpan = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude, 1e-9);
            double scale = Math.min(w / lngSpan, h / latSpan);
            zoom = (float) (Math.log(scale / Projection.pixelsPerDegree(0)) / Math.log(2));
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        return new CameraPosition(mBounds.getCenter(), zoom, 0, 0);
    }
}
