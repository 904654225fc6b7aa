package com.aldedor.valterex.common;

import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class MapUtilities {

    /**
     * Gives every SurfaceView under the group a transparent background, so the map does not
     * leave a black area behind when it is moved or overlaid.
     */
    public static void setMapTransparent(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Searched to any depth. Only SurfaceViews are changed; other views keep their
            // backgrounds.
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
