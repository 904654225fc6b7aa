// Stand-in for Google Maps' Projection: a plain linear mapping between degrees and view pixels,
// 256 * 2^zoom pixels per 360 degrees, the camera target at the centre of the padded view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng mTarget;
    private final double mScale;
    private final double mCenterX;
    private final double mCenterY;

    /**
     * Linear in latitude, unlike Google Maps' Mercator projection; tilt and bearing are ignored.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding) {
        mTarget = camera.target;
        mScale = pixelsPerDegree(camera.zoom);
        mCenterX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        mCenterY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    static double pixelsPerDegree(double zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(mCenterX + (location.longitude - mTarget.longitude) * mScale),
                (int) Math.round(mCenterY - (location.latitude - mTarget.latitude) * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mTarget.latitude - (point.y - mCenterY) / mScale,
                mTarget.longitude + (point.x - mCenterX) / mScale);
    }
}
