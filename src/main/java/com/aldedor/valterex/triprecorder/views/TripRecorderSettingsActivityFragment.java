/*
 * Shows two trip-recorder settings: an on/off switch and the battery level at which recording
 * pauses. The switch starts from TripRecorder's enabled state. Its change listener writes the
 * choice to TripRecorderSettings, sends an analytics event and cancels the opt-in/out alarm. A
 * crowd worker without the needed permission is asked for it first, and the result comes back
 * through onRequestPermissionsResult, which retries enableTripRecorder. The battery row opens a
 * list dialog whose index picks a value from battery, which is stored in TripRecorder and shown as
 * the row summary.
 */
package com.aldedor.valterex.triprecorder.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.common.Utils.PermissionUtils;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;

import mobi.valterex.sdk.app.triprecorder.TripRecorder;

public class TripRecorderSettingsActivityFragment extends Fragment implements View.OnClickListener,
                                                        CompoundButton.OnCheckedChangeListener {
    private CheckBox cbTrainingSwitch;
    private TextView tvSwitchTraining;
    private TextView tvBatteryRemaining;
    /**
     * Battery levels offered in the dialog, where index 0 (value 0) means never. batteryStrings
     * keeps the same order, so one dialog index maps to both arrays.
     */
    final int[] battery = {0, 10, 20, 30};
    String[] batteryStrings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels are built once here, with the fragment attached so getString works, before the
        // dialog can use them.
        initBatteryStrings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_recorder_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cbTrainingSwitch = (CheckBox) view.findViewById(R.id.cb_training);
        tvSwitchTraining = (TextView) view.findViewById(R.id.tv_switch_training);
        tvBatteryRemaining = (TextView) view.findViewById(R.id.tv_battery_remaning_title);
        boolean isRecordingEnable = TripRecorder.getInstance().isTripRecordingEnabled(getActivity());
        cbTrainingSwitch.setChecked(isRecordingEnable);
        // The listener is attached after setChecked, so restoring the stored state does not fire
        // onCheckedChanged and record a change.
        cbTrainingSwitch.setOnCheckedChangeListener(this);
        tvSwitchTraining.setText(isRecordingEnable? getString(R.string.SETTING_TRAINING_ON)
                                                :getString(R.string.SETTING_TRAINING_OFF));
        //set click listener to entire layout.
        view.findViewById(R.id.lin_training_switch).setOnClickListener(this);

        float pauseTripRecordingOnMinBattery = TripRecorder.getInstance().getPauseTripRecordingOnMinBattery(getActivity());

        // A stored 0 shows the never label; any other value is rounded, so 10.0 shows as 10 in the
        // AT_X_BATTERY_LEVEL text.
        String summary = getString(R.string.AUTO_SWITCH_OFF) + " " +
              (pauseTripRecordingOnMinBattery == 0.0f  ? getString(R.string.NEVER):
                  String.format(getString(R.string.AT_X_BATTERY_LEVEL), Math.round(pauseTripRecordingOnMinBattery)));
        tvBatteryRemaining.setText(summary);
        tvBatteryRemaining.setOnClickListener(this);

    }

    private void initBatteryStrings() {
        batteryStrings = new String[4];
        batteryStrings[0] = getString(R.string.NEVER);
        batteryStrings[1] = String.format(getString(R.string.AT_X_BATTERY_LEVEL),battery[1]);
        batteryStrings[2] = String.format(getString(R.string.AT_X_BATTERY_LEVEL),battery[2]);
        batteryStrings[3] = String.format(getString(R.string.AT_X_BATTERY_LEVEL),battery[3]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lin_training_switch:
                cbTrainingSwitch.setChecked(!cbTrainingSwitch.isChecked());
                break;
            case R.id.tv_battery_remaning_title:
                showBatterySelectorDialog();
                break;
        }
    }

    private void showBatterySelectorDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(getString(R.string.AUTO_SWITCH_OFF));
        // which is the list index, so choosing the third entry stores battery[2] = 20 and shows
        // batteryStrings[2]. Index 0 stores 0, which onViewCreated later shows as never.
        builder.setItems(batteryStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String summary = getString(R.string.AUTO_SWITCH_OFF) + " " +
                        (which == 0  ? getString(R.string.NEVER):batteryStrings[which]);
                tvBatteryRemaining.setText(summary);
                TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(getActivity(),battery[which]);
            }
        });
        builder.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            enableTripRecorder();
        } else {

            // Turning off needs no permission, so the setting is written directly.
            TripRecorderSettings.getInstance(getActivity()).setTripRecordingStatus(false);
            tvSwitchTraining.setText(getString(R.string.SETTING_TRAINING_OFF));
            GaUtils.sendEvent(getActivity(), "Trip Recorder", "Existing User", "Settings Opt-Out", 1L);
        }
        // Runs after both branches, including the one where enableTripRecorder only asked for a
        // permission and left recording off.
        new UpdateSettings(getActivity()).cancelOptInOutAlarm();

    }

    public void enableTripRecorder() {
        // Only crowd workers are checked for the trip recorder permission; anyone else, or a crowd
        // worker who already has it, is switched on at once.
        if (new UpdateSettings(getContext()).isCrowdWorker()
                && !PermissionUtils.isTripRecorderPermissionGranted(getContext())) {
            // The fragment's requestPermissions delivers the result to onRequestPermissionsResult
            // below with RC_TRIP_RECORDER_PERM. Until then the box is reset to unchecked.
            requestPermissions(PermissionUtils.TRIP_RECORDER_PERMISSION, PermissionUtils.RC_TRIP_RECORDER_PERM);
            cbTrainingSwitch.setOnCheckedChangeListener(null); //removing listenet for a temp time
            cbTrainingSwitch.setChecked(false);     //so that this dont result in closed loop call.
            cbTrainingSwitch.setOnCheckedChangeListener(this);
        } else {
            TripRecorderSettings.getInstance(getActivity()).setTripRecordingStatus(true);
            tvSwitchTraining.setText(getString(R.string.SETTING_TRAINING_ON));
            // This method also runs from onRequestPermissionsResult while the box is unchecked.
            // Checking it with the listener attached would call onCheckedChanged, which would
            // cancel the alarm again and send the opt-in events a second time.
            cbTrainingSwitch.setOnCheckedChangeListener(null);
            cbTrainingSwitch.setChecked(true);
            cbTrainingSwitch.setOnCheckedChangeListener(this);
            GaUtils.sendEvent(getActivity(), "Trip Recorder", "Existing User", "Settings Opt-In", 1L);
            GaUtils.sendTripRecOptInEvent(getActivity(), "Settings");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // The base implementation is only called on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as returned when the request is interrupted, is ignored and the
        // box stays unchecked.
        if (grantResults != null && grantResults.length > 0) {

            switch (requestCode) {
                case PermissionUtils.RC_TRIP_RECORDER_PERM : {
                    // Only the first result is checked. On a grant, enableTripRecorder runs again
                    // and repeats its permission check before switching recording on.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        enableTripRecorder();
                    } else {
                        // Permission denied: explain why it is needed, or point to the app settings
                        // if the user chose never to be asked again.
                        if (PermissionUtils.shouldShowDialog(getActivity(), permissions[0])) {

                            onTripRecorderPermissonNotGranted(getActivity());

                        } else {
                            PermissionUtils.onPermissionNeverAsk(getActivity(),
                                    R.string.STORAGE_PERMISSION_SNACKBAR_TEXT,
                                    Manifest.permission_group.STORAGE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The positive button only closes the dialog and leaves recording off. The negative button
     * calls enableTripRecorder, which asks for the permission again while it is still missing.
     */
    public void onTripRecorderPermissonNotGranted(Activity activity) {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setMessage(R.string.STORAGE_PERMISSION_EXPLANATION)
                .setPositiveButton(R.string.OK
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setNegativeButton(R.string.BACK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableTripRecorder();
                    }
                })
                .create()
                .show();
    }
}
