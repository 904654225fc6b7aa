/*
 * Shows the trip recorder's progress screen with a toolbar and a back button. When the screen is
 * destroyed, it tries to submit any pending trips if the current connection is allowed for
 * uploading.
 */
package com.aldedor.valterex.triprecorder.views;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.TripRecorderUtils;

/*
 * 	class for progress activity inside trip recorder
 * 
 */
public class ProgressActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		showBackButtonInToolbar();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Any exception raised in this block is only printed, so a failed submission attempt does
		// not propagate out of onDestroy.
		try {

			TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
					.getInstance(this);

			boolean isWifiOn = Utilities.isConnectedToWifi(this);
			// submit pending trips if uploading is allowed on the current connection
			if (isWifiOn || !mTripRecorderSettings.isUploadOnWifiOnly()) {

				// The application context is passed because it outlives this activity, which is
				// being torn down.
				TripRecorderUtils.submitAnyPendingTrip(getApplicationContext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
