// Stand-in for Google Maps' BitmapDescriptorFactory: default pins are plain dots of the given hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private static final int DEFAULT_MARKER_SIZE = 36;

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    /**
     * This stub gives a 36-pixel filled circle of the hue, where Google's default marker is
     * pin-shaped.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        Bitmap bitmap = Bitmap.createBitmap(DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 0.9f, 0.9f}));
        float r = DEFAULT_MARKER_SIZE / 2f;
        new Canvas(bitmap).drawCircle(r, r, r - 1, paint);
        return new BitmapDescriptor(bitmap);
    }
}
