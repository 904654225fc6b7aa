// Stand-in for Google Maps' Marker: a pin kept by the stand-in GoogleMap, which draws it through draw().
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

public final class Marker {
    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final float mAnchorU;
    private final float mAnchorV;
    private BitmapDescriptor mIcon;
    private float mAlpha = 1.0f;

    /**
     * Google's Marker has no public constructor; this one reads its options once, and its
     * position, title, snippet and anchor never change afterwards.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mIcon = options.getIcon() != null ? options.getIcon()
                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mMap.invalidate();
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
        mMap.invalidate();
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            mMap.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }

    public void remove() {
        mMap.remove(this);
    }

    /** Where the icon lands on screen, placed by its anchor. */
    public RectF getScreenBounds(Projection projection) {
        Point p = projection.toScreenLocation(mPosition);
        Bitmap bitmap = mIcon.getBitmap();
        float left = p.x - mAnchorU * bitmap.getWidth();
        float top = p.y - mAnchorV * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    public void draw(Canvas canvas, Projection projection) {
        RectF bounds = getScreenBounds(projection);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(mAlpha * 255));
        canvas.drawBitmap(mIcon.getBitmap(), bounds.left, bounds.top, paint);
    }
}
