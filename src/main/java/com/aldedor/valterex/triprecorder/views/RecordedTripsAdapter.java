/*
 * Binds each RecordedTrip to an item_recorded_trips row showing its vacated time, its duration in
 * minutes and its vehicle icon. The upload status shown is uploaded, uploading or pending, where
 * uploading is decided from static fields of ValteRexService. Recycled row views are reused
 * instead of being inflated again. Tapping a row opens VehicleTypeActivity with that trip and an
 * update flag.
 */
package com.aldedor.valterex.triprecorder.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.valterex.ValteRexService;
import com.aldedor.valterex.R;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.VehicleTypeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * custom adapter for displaying recorded trips
 * 
 */
public class RecordedTripsAdapter extends ArrayAdapter<RecordedTrip> {

    /**
     * The same list is handed to ArrayAdapter, and getView reads trips through getItem rather than
     * through this field.
     */
    private ArrayList<RecordedTrip> mTrips;
    private Context mContext;

    public RecordedTripsAdapter(Context context, ArrayList<RecordedTrip> trips) {
        super(context, 0, trips);

        this.mContext = context;
        mTrips = trips;

    }

    /**
     * Both fields are overwritten on every getView call, so they only ever hold the views of the
     * row bound most recently.
     */
    private ImageView ivUpload;
    private TextView tvUploadedTime;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final RecordedTrip trip = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_recorded_trips, parent, false);
        }

        TextView tvVacatedTime = (TextView) convertView.findViewById(R.id.tv_vacated_time);
        tvUploadedTime = (TextView) convertView.findViewById(R.id.tv_uploaded_time);
        TextView tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
        ImageView ivVehicleType = (ImageView) convertView
                .findViewById(R.id.iv_vehicle_type);
        ivUpload = (ImageView) convertView
                .findViewById(R.id.iv_upload);

        String format = mContext.getResources()
                .getString(R.string.TRIP_DATE_TIME_FORMAT);
        // The pattern comes from a string resource, and a new formatter is built for each row.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        tvVacatedTime.setText(dateFormat.format(new Date(trip.vacatedTimeStamp)));

        // The duration is treated as seconds and divided as a whole number, so 150 shows +2
        // followed by the short minutes label.
        tvDuration.setText("+" + trip.duration / 60L + " "
                + mContext.getString(R.string.MINS_TRIP_SHORT));

        ivVehicleType.setImageResource(trip.vehicle_type.getVehicleIcon());

        // Uploaded wins first. A trip counts as uploading only when the service reports a
        // submission in progress and its tripPreferencesId equals this trip's preferencesId.
        // Anything else is shown as pending.
        if (trip.isUploaded) {

            format = mContext.getResources().getString(
                    R.string.TRIP_DATE_FORMAT);
            dateFormat = new SimpleDateFormat(format);
            String uploaded_time = dateFormat.format(new Date(trip.uploadedTimeStamp));

            tvUploadedTime.setText(mContext.getString(R.string.UPLOADED) + " "
                    + uploaded_time);

            ivUpload.setImageResource(R.drawable.upload_completed);

        } else if ((ValteRexService.isTripSubmissionInProgress)
                && ValteRexService.tripPreferencesId == trip.preferencesId) {

            tvUploadedTime.setText(mContext.getString(R.string.UPLOADING));

            ivUpload.setImageResource(R.drawable.uploading_green);

        } else {

            tvUploadedTime.setText(mContext.getString(R.string.UPLOAD_PENDING));
            ivUpload.setImageResource(R.drawable.warning);

        }

        // A new listener is set on every bind, so a recycled row opens the trip currently bound to
        // it rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent launch = new Intent(mContext,VehicleTypeActivity.class);
                // This compiles only because RecordedTrip is Serializable or Parcelable, so the
                // trip travels to VehicleTypeActivity as an extra.
                launch.putExtra("EXTRA_RECORDED_TRIP",trip);
                launch.putExtra("EXTRA_IS_UPDATE_ACTIVITY",true);
                mContext.startActivity(launch);
            }
        });
        return convertView;
    }
}
