// Stand-in for Google Maps' SupportMapFragment: a support Fragment holding one stand-in GoogleMap,
// shown by a plain view (a FrameLayout whose child 0 is the drawn map, a ViewGroup).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(new PlainMapView(inflater.getContext(), mMap));
        return root;
    }

    /**
     * Never null here; Google Maps gives null until ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
