/*
 * Hosts the trip recorder settings screen: it inflates its layout and shows the toolbar back
 * button.
 */
package com.aldedor.valterex.triprecorder.views;

import android.os.Bundle;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;

public class TripRecorderSettingsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_recorder_settings);
        showBackButtonInToolbar();
    }
}
