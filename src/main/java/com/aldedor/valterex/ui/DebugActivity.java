/*
 * Shows a debug screen whose only button pops a short toast with the Valterex SDK tracker state.
 * When the tracker is stopped, the toast also says whether GPS is off in location settings.
 */
package com.aldedor.valterex.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Utils.AlgoUtils;

import mobi.valterex.sdk.Valterex;

/**
 * Debug screen with one button that reports whether the Valterex tracker is running, adding a GPS
 * hint when it is not.
 */
public class DebugActivity extends BaseActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
        // The activity is its own click listener, so onClick tells the buttons apart by view id.
        findViewById(R.id.is_tracker_running).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.is_tracker_running:
                String message;
                if(Valterex.getInstance(this).isTrackerRunning()) {
                    message = "Tracker is in running state.";
                } else {
                    message = "Tracker is not in running state.";
                    // GPS is checked only when the tracker is stopped. Its note goes on a new line
                    // of the same toast.
                    if(!AlgoUtils.isGPSOn(this)) message += "\n GPS is off in Location Settings.";
                }
               Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
