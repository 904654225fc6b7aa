/*
 * Lists the recorded trips with their upload state, shows counts toward a target of 20 uploaded
 * trips, and holds the Wi-Fi-only upload checkbox and a reward menu item. All values are read from
 * the TripRecorderSettings singleton and from a new UpdateSettings per call. The list is rebuilt
 * on every resume, and both the list and the counts are rebuilt whenever a TripSubmissionEvent is
 * posted on EventBus. The reward item's visibility is set when the menu is prepared and refreshed
 * on resume through the stored menuItem field. Toggling the checkbox writes the Wi-Fi-only setting
 * straight back.
 */
package com.aldedor.valterex.triprecorder.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.events.TripSubmissionEvent;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Fragment showing the recorded trips and their upload progress.
 */
public class ProgressActivityFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener {

	private ListView lvRecordedTrips;
	private TextView mTvTripsRecorded, mTvTripsRemaining;
	private CheckBox mCbWifi;
	/**
	 * Both the adapter and its backing list are replaced on every populateTripsList call rather
	 * than updated in place.
	 */
	private RecordedTripsAdapter adapter;
	private ArrayList<RecordedTrip> arrayTrips;

	public ProgressActivityFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// This pairs with the unregister call in onDestroy. While registered, posted
		// TripSubmissionEvents reach onEventMainThread.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_progress,
				container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTvTripsRecorded = (TextView) view.findViewById(R.id.tv_trips_recorded);
		mTvTripsRemaining = (TextView) view
				.findViewById(R.id.tv_trips_remaining);
		// This must come after both text views are looked up, since updateTexts writes to them.
		updateTexts();

		lvRecordedTrips = (ListView) view
				.findViewById(R.id.lv_recorded_trips);

		mCbWifi = (CheckBox) view.findViewById(R.id.wifi_switch);
		TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
				.getInstance(getActivity());
		// The initial state is set before the listener is attached, so loading the saved value
		// does not trigger onCheckedChanged and write it back.
		mCbWifi.setChecked(mTripRecorderSettings.isUploadOnWifiOnly());
		mCbWifi.setOnCheckedChangeListener(this);

	}

	/**
	 * This stays null until onPrepareOptionsMenu runs, and toogleRewardButton does nothing while
	 * it is null.
	 */
	private MenuItem menuItem;

	private void updateTexts() {
		UpdateSettings mUpdateSettings = new UpdateSettings(getActivity());
		TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
				.getInstance(getActivity());

		int totalRecorded, recordedForVoucher;
		totalRecorded = mTripRecorderSettings.getTripsCount();
		recordedForVoucher = mTripRecorderSettings.getUploadedTripsCount();

		String format = getString(R.string.TRIPS_RECORDED);
		String tripsRecorded = String.format(format, totalRecorded);

		format = getString(R.string.TRIPS_FOR_VOUCHER);
		// The remaining count is 20 minus the uploaded count, so 7 uploaded trips show 13. At 20
		// or more this would be zero or negative, but the else branch below hides that text.
		String vouchers = String.format(format, (20 - recordedForVoucher));

		// The exclamation mark is added only for crowd workers who have reached 20 uploaded trips.
		if (recordedForVoucher >= 20
				&& mUpdateSettings.isCrowdWorker()) {
			tripsRecorded += "!";
		}

		mTvTripsRecorded.setText(tripsRecorded);
		mTvTripsRemaining.setText(vouchers);

		// Below the target the count is shown in red. For users who are not incentivized, the
		// remaining text keeps whatever visibility it already had.
		if (recordedForVoucher < 20) {
			mTvTripsRecorded.setTextColor(getResources().getColor(
					R.color.light_red));

			// if incentivized user then only show text of next target
			if (mUpdateSettings.isIncentivizedUser())
				mTvTripsRemaining.setVisibility(View.VISIBLE);
		} else {
			mTvTripsRecorded.setTextColor(getResources().getColor(R.color.dark_text));
			mTvTripsRemaining.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_progress_fragment, menu);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The item is stored so that toogleRewardButton can change its visibility on later
		// resumes.
		menuItem = menu.findItem(R.id.action_reward);

		UpdateSettings updateSettings = new UpdateSettings(getActivity());

		TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
				.getInstance(getActivity());

		// This method only ever shows the item. Hiding it is left to toogleRewardButton.
		if (updateSettings.isIncentivizedUser()
				&& mTripRecorderSettings.doFillRewardForm()) {
			menuItem.setVisible(true);
		}
		// A new click listener is attached each time the menu is prepared, replacing the previous
		// one.
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(getActivity(),
						RewardActivity.class);
				startActivity(intent);
				return true;
			}
		});
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {

			// The list is rebuilt on each resume so trips added or changed while the screen was
			// away are shown. Exceptions are only printed.
			populateTripsList();
			toogleRewardButton();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The reward item is visible only when the user is incentivized and the reward form flag is
	 * set; otherwise it is hidden.
	 */
	private void toogleRewardButton() {

		if (menuItem != null) {
			UpdateSettings updateSettings = new UpdateSettings(getActivity());

			boolean isIncentivizedUser = updateSettings.isIncentivizedUser();

			boolean isRewardFormFillingDelayed = TripRecorderSettings
					.getInstance(getActivity()).doFillRewardForm();

			if (isIncentivizedUser && isRewardFormFillingDelayed) {
				menuItem.setVisible(true);
			} else {
				menuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void populateTripsList() {
		TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
				.getInstance(getActivity());

		arrayTrips = mTripRecorderSettings.getAllTripsData();

		adapter = new RecordedTripsAdapter(getActivity(), arrayTrips);

		lvRecordedTrips.setAdapter(adapter);
	}

	/**
	 * EventBus finds this method by its name and runs it on the UI thread after a
	 * TripSubmissionEvent is posted. It refreshes both the upload icons and the counts.
	 */
	public void onEventMainThread(TripSubmissionEvent event) {
		try {
			populateTripsList();
			updateTexts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		TripRecorderSettings mTripRecorderSettings = TripRecorderSettings
				.getInstance(getActivity());

		// The setting is saved immediately, and ProgressActivity reads it in onDestroy when
		// deciding whether to submit pending trips.
		mTripRecorderSettings.setOnlyOnWifiUpload(isChecked);
	}

}
