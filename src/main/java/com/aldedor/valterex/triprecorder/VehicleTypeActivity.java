/*
 * Shows one recorded trip, with its vacated time, duration and a map of its start and end points,
 * and lets the user pick its vehicle type from radio buttons split across two groups. Each
 * selection is written through TripRecorderSettings at once. In new-trip mode a Submit button
 * hands the trip to TripRecorderUtils for upload when the network setting allows, then closes; in
 * update mode Submit is hidden, and on pause a changed type on an already uploaded trip starts
 * VehicleUpdateJob. onPause also sends analytics for new trips. The map flows through getMapAsync,
 * onMapReady, then onMapLoaded.
 */
package com.aldedor.valterex.triprecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.DebugFlags;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.jobs.VehicleUpdateJob;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;

public class VehicleTypeActivity extends BaseActionBarActivity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    public static final String EXTRA_RECORDED_TRIP = "EXTRA_RECORDED_TRIP";
    /**
     * When true the screen edits an existing trip instead of labeling a new one; it drives button
     * visibility, preselection and what onPause does.
     */
    public static final String EXTRA_IS_UPDATE_ACTIVITY = "EXTRA_IS_UPDATE_ACTIVITY";

    private RecordedTrip mTrip;
    private boolean isUpdateActivity = false;
    private RadioGroup rgrpVehicleType1, rgrpVehicleType2;
    /**
     * Type as it stood when the screen opened; in new-trip mode onPause replaces it with each type
     * it reports.
     */
    private RecordedTrip.VEHICLE_TYPE savedVehicleType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_type);

        try {
            // Asks the system to collapse open system dialogs such as the notification shade; a
            // failure is only logged.
            this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Changes to this trip reach storage only through the TripRecorderSettings calls below.
        mTrip = (RecordedTrip) getIntent().getSerializableExtra(EXTRA_RECORDED_TRIP);
        isUpdateActivity = getIntent().getBooleanExtra(EXTRA_IS_UPDATE_ACTIVITY, false);
        // The alert is only shown in non-production builds, and closes the screen on OK.
        if (mTrip == null && !DebugFlags.PRODUCTION) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            builder.setTitle(getString(R.string.ALERT))
                    .setMessage(getString(R.string.UN_EXPERTED_ERROR))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
        // Without a trip there is nothing to show; production closes the screen at once.
        if (mTrip == null) {
            if (DebugFlags.PRODUCTION) {
                finish();
            }
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.TRIP_DATE_TIME_FORMAT));
        // The duration is divided by 60 for the minutes label shown after the formatted vacated
        // time.
        String time = formatter.format(mTrip.vacatedTimeStamp) + " (" + mTrip.duration / 60 + " " + getString(R.string.SELECT_VEHICLE_TYPE_MINS_TRIP) + ")";
        ((TextView) findViewById(R.id.tv_time)).setText(time);

        rgrpVehicleType1 = (RadioGroup) findViewById(R.id.rgrp_vehicle_type_1);
        rgrpVehicleType2 = (RadioGroup) findViewById(R.id.rgrp_vehicle_type_2);
        // Both groups start empty before buttons are added, so nothing is checked unless
        // preselected below.
        rgrpVehicleType1.clearCheck();
        rgrpVehicleType2.clearCheck();
        // Listeners are attached before the buttons exist, so the preselect below fires them and
        // writes the same type back to storage.
        rgrpVehicleType1.setOnCheckedChangeListener(listener1);
        rgrpVehicleType2.setOnCheckedChangeListener(listener2);

        RecordedTrip.VEHICLE_TYPE[] vehicleType = RecordedTrip.VEHICLE_TYPE.values();
        int j = 0;
        for (RecordedTrip.VEHICLE_TYPE type : vehicleType) {
            // NOT_MENTIONED gets no button, so it can never be picked here.
            if (type == RecordedTrip.VEHICLE_TYPE.NOT_MENTIONED) {
                continue;
            }
            RadioButton rb = new RadioButton(this);
            // Using the ordinal as the view id lets updateSavedVehicleType map a checked id
            // straight back to its enum value.
            rb.setId(type.ordinal());
            rb.setText(type.getUIName(this));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);

            // Buttons alternate between groups, first to group 1: the first, third and fifth shown
            // types land in group 1, the second and fourth in group 2.
            if (j % 2 == 0) {
                rgrpVehicleType1.addView(rb, params);
            } else {
                rgrpVehicleType2.addView(rb, params);
            }
            j++;

            // Only the update screen preselects the current type; a new trip starts with no
            // choice.
            if (isUpdateActivity && mTrip.vehicle_type == type) {
                rb.setChecked(true);
            }
        }

        Button btnSubmit = (Button) findViewById(R.id.btn_submit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAndFinish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Taken after preselection, which stores the same value, so it equals the type the trip
        // had on open.
        savedVehicleType = mTrip.vehicle_type;
        if (isUpdateActivity) {
            // With no Submit, update mode relies on each selection being saved as it is made.
            btnSubmit.setVisibility(View.GONE);
            setTitle(getString(R.string.DETAIL));
            tvTitle.setText(getString(R.string.UPDATE_VEHICLE_TYPE));
            showBackButtonInToolbar();
        } else {
            btnSubmit.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.TRAINING_TRIP_DETECTED_TITLE));
            tvTitle.setText(getString(R.string.SELECT_VEHICLE_TYPE));
        }

        try {
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map callbacks run later, once the fragment's map is ready.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The two groups act as one: a check in one group clears the other
    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                // Group 2's listener is detached while it is cleared so its handler does not run
                // for the clear, then reattached.
                rgrpVehicleType2.setOnCheckedChangeListener(null);
                rgrpVehicleType2.clearCheck();
                rgrpVehicleType2.setOnCheckedChangeListener(listener2);
                // Runs after the clear, so the only check left is in the group just changed.
                updateSavedVehicleType();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                rgrpVehicleType1.setOnCheckedChangeListener(null);
                rgrpVehicleType1.clearCheck();
                rgrpVehicleType1.setOnCheckedChangeListener(listener1);
                updateSavedVehicleType();
            }
        }
    };

    private void updateSavedVehicleType() {
        // The id is -1 when neither group holds a check; then nothing is saved.
        int id = getSelectedRadioButtonId();
        if (id != -1) {
            mTrip.vehicle_type = RecordedTrip.VEHICLE_TYPE.values()[id];
            // Writes to storage by preferencesId on each change, so the choice persists even if
            // the user leaves without Submit.
            TripRecorderSettings.getInstance(VehicleTypeActivity.this).updateTripVehicleType(mTrip.preferencesId, mTrip.vehicle_type);
        }
    }

    public void submitAndFinish() {
        // Does nothing on the update screen, where Submit is hidden.
        if (!isUpdateActivity) {
            if (getSelectedRadioButtonId() == -1) {
                // Without a selection the screen stays open with a prompt.
                Toast.makeText(this, getString(R.string.CHOOSE_APPROPRIATE_VEHICLE), Toast.LENGTH_SHORT).show();
            } else {
                TripRecorderSettings trs = TripRecorderSettings.getInstance(this);

                // Uploads only on Wi-Fi or when Wi-Fi-only is off; otherwise the trip stays not
                // uploaded with a chosen type, which submitAnyPendingTrip picks up later.
                if (!isUpdateActivity && (Utilities.isConnectedToWifi(this) || !trs.isUploadOnWifiOnly())) {
                    TripRecorderUtils.submitTripData(this, mTrip);
                }

                // The screen closes whether or not an upload was started.
                finish();
            }
        }
    }

    public int getSelectedRadioButtonId() {
        // Group 1 is read first; the listeners keep at most one group checked, so the order does
        // not change the result.
        int checkedRadioId = rgrpVehicleType1.getCheckedRadioButtonId();
        if (checkedRadioId == -1) {
            checkedRadioId = rgrpVehicleType2.getCheckedRadioButtonId();
        }

        return checkedRadioId;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // A type change on an uploaded trip is sent by VehicleUpdateJob keyed by the trip's
            // upload file name; errors here are only logged.
            if (isUpdateActivity && mTrip.isUploaded && mTrip.vehicle_type != savedVehicleType) {
                VehicleUpdateJob.start(getApplicationContext(), TripRecorderUtils.getFileNameOfTrip(mTrip, VehicleTypeActivity.this), mTrip.vehicle_type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Analytics are sent once a new trip's type was picked; onPause can run more than once, so
        // the sent type is kept. The milestone events fire at the listed trip counts.
        if (!isUpdateActivity && mTrip != null && mTrip.vehicle_type != savedVehicleType) {
            savedVehicleType = mTrip.vehicle_type;
            // The total stored trip count is reported, not this trip's own index.
            int tripCount = TripRecorderSettings.getInstance(this).getTripsCount();

            GaUtils.sendEvent(VehicleTypeActivity.this, "Trip Recorder", "trip rec - trip submitted", "Trip Recording Submitted", "Trip Recordings", String.valueOf(tripCount));
            switch (tripCount) {
                case 1:
                case 3:
                case 5:
                case 10:
                case 15:
                case 20:
                case 30:
                    GaUtils.sendEvent(VehicleTypeActivity.this, "Trip Recorder", "trip rec - " + tripCount + " trip completed", "Trip Recorder Milestone " + tripCount);
                    break;
            }
        }
    }

    private GoogleMap mMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for onMapLoaded, which adds markers and moves the camera.
        mMap = googleMap;

        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Markers and the bounds camera wait for map load, since fitting bounds needs a map that
        // has been laid out.
        mMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        boolean locationExists = false;
        LatLngBounds.Builder b = new LatLngBounds.Builder();

        // A zero latitude or longitude counts as no location, so a point on the equator or prime
        // meridian gets no marker.
        if (mTrip.vacatedLat != 0 && mTrip.vacatedLong != 0) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mTrip.vacatedLat, mTrip.vacatedLong))
                    .icon(BitmapDescriptorFactory.defaultMarker(110.0f))
                    .title(getString(R.string.VACATED)));
            b.include(new LatLng(mTrip.vacatedLat, mTrip.vacatedLong));
            locationExists = true;
        }
        if (mTrip.parkedLat != 0 && mTrip.parkedLong != 0) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mTrip.parkedLat, mTrip.parkedLong))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title(getString(R.string.PARKED)));
            b.include(new LatLng(mTrip.parkedLat, mTrip.parkedLong));
            locationExists = true;
        }

        // With neither point present the camera stays where the map opened.
        if (locationExists) {
            try {
                // 32 dp of padding, converted to pixels for this screen's density, keeps markers
                // off the map edges.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), padding);
                mMap.animateCamera(cu);
            } catch (Exception e) {
                // Failures building or applying the bounds are only logged.
                e.printStackTrace();
            }
        }
    }
}
