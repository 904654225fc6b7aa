/*
 * Shows one parking as a card page: its street, a tag image, a free-in or free-for label and a
 * coarse time bucket, or a pulsing vacating-soon text. It registers with EventBus in onCreate and
 * redraws itself when an UpdateSliderCardEvent carries its parking id. updateFragment does all the
 * drawing from the parking's current state, both after the view is built and on each matching
 * event.
 */
package com.aldedor.valterex.homeUi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.AutoResizeTextView;
import com.aldedor.valterex.events.UpdateSliderCardEvent;
import com.aldedor.valterex.model.Parking;

import de.greenrobot.event.EventBus;

public class ParkingSliderNavigationFragmentPage extends Fragment {

	public static final String ARG_PARKING = "PARKING";

	/**
	 * Read once from the arguments in onCreate; card updates re-read its state but never replace
	 * it.
	 */
	private Parking mParking;
	private ImageView mTag;
	private TextView mTvLessThan;
	private TextView mExpiresIn;
	private TextView mParkingState;
	/**
	 * Loaded on first use and reused for every later pulse.
	 */
	private Animation animPulsate;
	private int mGreenColor;
	private int mBlackColor;

	// ;;;;;;;;;;;;;;;;;;;;;; CONSTRUCTORS ;;;;;;;;;;;;;;;;;;;;;;//

	public static ParkingSliderNavigationFragmentPage newInstance(Parking parking) {
		ParkingSliderNavigationFragmentPage fragment = new ParkingSliderNavigationFragmentPage();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARKING, parking);
		fragment.setArguments(args);
		return fragment;
	}

	// ;;;;;;;;;;;;;;;;;;;;;; LIFECYCLE ;;;;;;;;;;;;;;;;;;;;;;//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mParking = getArguments().getParcelable(ARG_PARKING);
		}

		EventBus.getDefault().register(ParkingSliderNavigationFragmentPage.this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(ParkingSliderNavigationFragmentPage.this);
	}

	/**
	 * Only the card whose parking id matches the event redraws; all other pages registered for the
	 * same event ignore it.
	 */
	public void onEventMainThread(UpdateSliderCardEvent event) {
		if (event.getId().equals(mParking.getParking_id())) {
			updateFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_parking_slider_navigation_page, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Resolved once here, so updateFragment can switch colours without resource lookups.
		mGreenColor = getResources().getColor(R.color.card_txt_green);
		mBlackColor = getResources().getColor(android.R.color.black);

		AutoResizeTextView street = (AutoResizeTextView) view.findViewById(R.id.parking_street);
		street.setMinTextSize(getResources().getDimension(R.dimen.text_medium));
		street.setText(mParking.getStreet());

		mExpiresIn = (TextView) view.findViewById(R.id.parking_time);
		mParkingState = (TextView) view.findViewById(R.id.parking_state);
		mTvLessThan = (TextView) view.findViewById(R.id.tv_less_than);

		mTag = (ImageView) view.findViewById(R.id.parking_tag);
		updateFragment();
	}

	/**
	 * Each call resets every view it touches, so the result depends only on the parking's present
	 * state and not on the previous render.
	 */
	public void updateFragment() {

		int tagImageId;
		tagImageId = mParking.isVacating() ? R.drawable.ic_tag_free_in : R.drawable.ic_tag_free_since;

		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), tagImageId);
		mTag.setImageBitmap(bm);

		// While pulsing, the time and state texts are hidden but keep their space, and the
		// less-than text is reused to show the vacating-soon message in green.
		if (mParking.isInPulsatingState()) {
			mExpiresIn.setVisibility(View.INVISIBLE);
			mParkingState.setVisibility(View.INVISIBLE);

			mTvLessThan.setTextColor(mGreenColor);
			mTvLessThan.setText(R.string.VACATING_SOON);
			startPulsatingAnimation(mTvLessThan);
		} else {
			// Leaving the pulsing state must stop the animation first, so the text does not stay
			// faded.
			stopPulsatingAnimation(mTvLessThan);

			mExpiresIn.setVisibility(View.VISIBLE);
			mParkingState.setVisibility(View.VISIBLE);

			// Green marks a spot that is being vacated; otherwise the texts are black.
			if (mParking.isVacating()) {
				mTvLessThan.setTextColor(mGreenColor);
				mExpiresIn.setTextColor(mGreenColor);
				mParkingState.setTextColor(mGreenColor);
			} else {
				mTvLessThan.setTextColor(mBlackColor);
				mExpiresIn.setTextColor(mBlackColor);
				mParkingState.setTextColor(mBlackColor);
			}
			mTvLessThan.setText(R.string.LESS_THAN);

			String parkingState = getString(mParking.isVacating() ? R.string.FREE_IN : R.string.FREE_FOR);
			mParkingState.setText(parkingState);

			final String minsLeft = getMinsLeft();
			mExpiresIn.setText(minsLeft);
		}
	}

	/**
	 * At exactly 300000 ms left, or once the expiry time has passed and the difference is
	 * negative, the five-minute label is shown.
	 */
	public String getMinsLeft() {
		// more than five minutes (in ms) left shows the ten-minute label
		return getString(mParking.getExpiryTimeStamp() - System.currentTimeMillis() >
				300000L ? R.string.TEN_MIN : R.string.FIVE_MIN);
	}

	public void startPulsatingAnimation(View view) {
		if (animPulsate == null) animPulsate = AnimationUtils.loadAnimation(getActivity(), R.anim.pulsate);
		view.startAnimation(animPulsate);
	}

	public void stopPulsatingAnimation(View view) {
		// Alpha is reset to full after clearing the animation, so the text does not keep a
		// part-faded look.
		view.clearAnimation();
		view.setAlpha(1f);
	}
}
