/*
 * Hosts a horizontal pager of parking cards framed by a left and a right corner page, and keeps it
 * in step with the map through EventBus. onCreate builds the adapter from the parkings passed to
 * newInstance, and onViewCreated attaches it and opens the first parking card. Page changes post
 * navigation and route events. Incoming events jump to a card, remove one, or re-sort cards after
 * fresh distances. The ACTION field carries the cause of the next page change from the click and
 * event handlers into onPageSelected, which logs it through GaUtils and resets it.
 */
package com.aldedor.valterex.homeUi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.R;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.common.cwac.ArrayPagerAdapter;
import com.aldedor.valterex.common.cwac.PageDescriptor;
import com.aldedor.valterex.common.cwac.ParkingDescriptor;
import com.aldedor.valterex.events.NavigateToCardEvent;
import com.aldedor.valterex.events.NavigateToParkingEvent;
import com.aldedor.valterex.events.NewSliderParkingEvent;
import com.aldedor.valterex.events.RemoveSliderCardEvent;
import com.aldedor.valterex.events.ShowRouteEvent;
import com.aldedor.valterex.events.SliderPopulatedEvent;
import com.aldedor.valterex.model.Parking;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ParkingSliderNavigationFragment extends Fragment implements View.OnClickListener {

	private static final String EXTRA_KEY_PARKINGS_LIST = "PARKINGS_LIST";
	/**
	 * Static, so it is shared by every instance and read by CornerSliderFragment. It is set when a
	 * pin tap matches no card and cleared when an inner parking page is selected; while true, the
	 * right corner shows the far-parking label and hides its contact button.
	 */
	private static boolean mShowPPinText = false;

	private Context mContext;

	private SliderPagerAdapter mSlidingPagerAdapter;

	private ViewPager mPager;

	private final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd-HH.mm");

	private boolean mSwipeEvent = true;

	/**
	 * Reassigned each time the adapter creates the right corner page, so event handlers can change
	 * its text without looking the fragment up.
	 */
	private CornerSliderFragment mRightMostCard;
	ACTION mAction = ACTION.NULL;

	/**
	 * Position of the page last selected, used to infer swipe direction and to stop
	 * RemoveSliderCardEvent from removing the card on screen.
	 */
	private int mLastSelectedIndex;

	// ;;;;;;;;;;;;;;;;;;;;;; CONSTRUCTORS ;;;;;;;;;;;;;;;;;;;;;;//

	public static ParkingSliderNavigationFragment newInstance(ArrayList<Parking> parkings) {
		ParkingSliderNavigationFragment fragment = new ParkingSliderNavigationFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(EXTRA_KEY_PARKINGS_LIST, parkings);
		fragment.setArguments(args);
		return fragment;
	}

	// ;;;;;;;;;;;;;;;;;;;;;; LIFECYCLE ;;;;;;;;;;;;;;;;;;;;;;//

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the list is empty, so the pager holds only the two corner pages.
		if (getArguments() != null) {
			ArrayList<Parking> receivedParkings = getArguments().getParcelableArrayList(EXTRA_KEY_PARKINGS_LIST);
			// buildAdapter reads mContext, which onAttach sets, so this depends on onAttach
			// running before onCreate.
			mSlidingPagerAdapter = buildAdapter(receivedParkings);
		} else {
			ArrayList<Parking> receivedParkings = new ArrayList<>();
			mSlidingPagerAdapter = buildAdapter(receivedParkings);
		}
		EventBus.getDefault().register(ParkingSliderNavigationFragment.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(ParkingSliderNavigationFragment.this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_parking_slider_navigation, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mSlidingPagerAdapter);
		// Must follow setAdapter, because setCurrentItem(1) needs the adapter's pages to exist.
		populateParkingArrayAdapter();

		view.findViewById(R.id.ivLeft).setOnClickListener(this);
		view.findViewById(R.id.ivRight).setOnClickListener(this);

		final View root = view.findViewById(R.id.root);
		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			// On the first layout pass, posts the root view's measured size in a
			// SliderPopulatedEvent and then removes itself; the removal method was renamed in
			// JELLY_BEAN, so older devices use the deprecated name.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Ensure you call it only once :
					EventBus.getDefault()
							.post(new SliderPopulatedEvent(root.getWidth(), root.getHeight()));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}

	}

	/**
	 * Entries are laid out as LEFT, one entry per parking tagged with its parking id, then RIGHT.
	 * With 3 parkings there are 5 entries and positions 1 to 3 are cards. Before building, it
	 * sends an analytics event with the count and the first parking's distance, or a no-parking
	 * event when the list is empty.
	 */
	public SliderPagerAdapter buildAdapter(ArrayList<Parking> parkings) {
		if (parkings.size() > 0) {
			GaUtils.sendEvent(mContext, "Map", "Show Parkings", "Number of Parkings", (long) parkings.size());
			GaUtils.sendEvent(mContext, "Map", "Show Parkings", "Minimum Distance in m", parkings.get(0).getDistance());
		} else {
			GaUtils.sendEvent(mContext, "Map", "show", "\"No Parking\" Screen", 1L);
		}

		ArrayList<PageDescriptor> descriptors = new ArrayList<>();

		descriptors.add(new ParkingDescriptor("LEFT", "LEFT", null));

		for (Parking parking : parkings) {
			descriptors.add(new ParkingDescriptor(parking.getParking_id(), parking.getParking_id(), parking));
		}

		descriptors.add(new ParkingDescriptor("RIGHT", "RIGHT", null));

		return new SliderPagerAdapter(getChildFragmentManager(), descriptors);
	}

	public class SliderPagerAdapter extends ArrayPagerAdapter<Fragment> {
		public SliderPagerAdapter(FragmentManager mgr, List<PageDescriptor> descriptors) {
			super(mgr, descriptors);
		}

		@Override
		protected Fragment createFragment(PageDescriptor desc) {
			// Corner pages are chosen by their fixed tags; every other descriptor is a
			// ParkingDescriptor whose parking backs a card page.
			Fragment f;
			if (desc.getFragmentTag().equals("RIGHT")) {
				mRightMostCard = CornerSliderFragment.newInstance(false);
				f = mRightMostCard;
			} else if (desc.getFragmentTag().equals("LEFT")) {
				f = CornerSliderFragment.newInstance(true);
			} else {
				f = ParkingSliderNavigationFragmentPage.newInstance(((ParkingDescriptor) desc).getParking());
			}

			return (f);
		}

	}

	public static class CornerSliderFragment extends Fragment {
		public static final String ARG_CORNER_TYPE = "CORNER_TYPE";
		public static final String LEFT_CORNER = "LEFT";
		public static final String RIGHT_CORNER = "RIGHT";
		public String mCorner;
		private TextView mTvExplanationText;
		private Button mBtnContact;

		public static CornerSliderFragment newInstance(boolean left) {
			CornerSliderFragment fragment = new CornerSliderFragment();

			Bundle args = new Bundle();
			args.putString(ARG_CORNER_TYPE, left ? LEFT_CORNER : RIGHT_CORNER);
			fragment.setArguments(args);
			return (fragment);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				mCorner = getArguments().getString(ARG_CORNER_TYPE);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
		                         @Nullable Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			return (inflater.inflate(R.layout.fragment_parking_slider_corner_page, container, false));
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// mCorner comes from the arguments set in newInstance.
			final boolean isRight = mCorner.equals(RIGHT_CORNER);

			mTvExplanationText = (TextView) view.findViewById(R.id.explanation_text);
			// Right corner with the static flag set shows the far-parking label, the right corner
			// alone shows the last-parking label, and the left corner shows the first-parking
			// label.
			mTvExplanationText.setText(getString(isRight && mShowPPinText ? R.string.FAR_PARKING_VIEW_LABEL :
					(isRight ?
							R.string.LAST_PARKING_VIEW_LABEL :
							R.string.FIRST_PARKING_VIEW_LABEL)));

			mBtnContact = (Button) view.findViewById(R.id.contact_us);
			mBtnContact.setVisibility(isRight && mShowPPinText ? View.GONE : View.VISIBLE);

			mBtnContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The right corner's subject and body use the no-parking strings, and the left
					// corner's use the help strings; the subject also titles the app chooser.
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(isRight ? R.string.EMAIL_SUBJECT_NO_PARKING :
									R.string.EMAIL_SUBJECT_HELP));
					emailIntent.putExtra(Intent.EXTRA_TEXT, getString(isRight ? R.string.EMAIL_BODY_NO_PARKING :
							R.string.EMAIL_BODY_HELP));
					startActivity(Intent.createChooser(emailIntent,
							getString(isRight ? R.string.EMAIL_SUBJECT_NO_PARKING :
									R.string.EMAIL_SUBJECT_HELP)));
				}
			});
		}

		/**
		 * Touches views assigned in onViewCreated, so it must only be called after this page's
		 * view exists.
		 */
		public void setExplanationText(boolean farParking) {
			if (farParking) {
				mTvExplanationText.setText(getString(R.string.FAR_PARKING_VIEW_LABEL));
				mBtnContact.setVisibility(View.GONE);
			} else {
				mTvExplanationText.setText(R.string.LAST_PARKING_VIEW_LABEL);
				mBtnContact.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens on position 1, the first parking card, rather than the left corner at 0.
	 */
	public void populateParkingArrayAdapter() {

		mPager.setCurrentItem(1);
		mLastSelectedIndex = 1;

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A direction is inferred only when no tap or pin action is pending, so tapped
				// moves are not also logged as swipes.
				if (mAction.equals(ACTION.NULL)) {
					if (position > mLastSelectedIndex) {

						mAction = ACTION.SWIPE_LEFT;
					} else if (position < mLastSelectedIndex) {

						mAction = ACTION.SWIPE_RIGHT;
					}
				}

				// With 5 entries, only positions 1 to 3 pass; 0 and 4 are the corner pages.
				if (position > 0 && position < mSlidingPagerAdapter.entries.size() - 1) {
					Parking parking = ((ParkingDescriptor) mSlidingPagerAdapter.entries.get(position).getDescriptor())
							.getParking();
					if (parking != null) {
						EventBus.getDefault().post(new NavigateToParkingEvent(parking.getParking_id()));
						EventBus.getDefault().post(new ShowRouteEvent(parking));
					}
					mShowPPinText = false;
				} else {
					// On the right corner, the text is refreshed to match the static flag, since
					// the page may have been created while the flag held a different value.
					if (position == mSlidingPagerAdapter.entries.size() - 1 && mShowPPinText && mRightMostCard != null) {
						mRightMostCard.setExplanationText(true);
					} else if (position == mSlidingPagerAdapter.entries.size() - 1 && mRightMostCard != null) {
						mRightMostCard.setExplanationText(false);
					}
					// A null id tells listeners that no parking is selected while a corner page is
					// shown.
					EventBus.getDefault().post(new NavigateToParkingEvent(null));
				}

				mLastSelectedIndex = position;
				// record logs the pending action and returns NULL, so each mark is used once.
				mAction = mAction.record(mContext);
			}

		});

	}

	// ;;;;;;;;;;;;;;;;;;;;;; CLICK CALLBACKS ;;;;;;;;;;;;;;;;;;;;;;;;;;;;;//

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.ivLeft:
				// A tap is marked only if a move is possible: at an edge ViewPager keeps the index
				// in range, no page change happens, and onPageSelected would not clear the mark.
				if (mPager.getCurrentItem() > 0) {
					mAction = ACTION.TAP_LEFT;
				}
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				break;
			case R.id.ivRight:
				if (mPager.getCurrentItem() < mPager.getAdapter().getCount() - 1) {
					mAction = ACTION.TAP_RIGHT;
				}
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				break;
		}
	}

	// ;;;;;;;;;;;;;;;;;;;;;; EVENT CALLBACKS ;;;;;;;;;;;;;;;;;;;;;;;;;;;;;//

	public void onEventMainThread(NewSliderParkingEvent event) {

		Parking currentParking = null;
		// A corner page's descriptor has a null parking, and any exception here also leaves it
		// null, so the view is then not moved back.
		try {
			currentParking = ((ParkingDescriptor) mSlidingPagerAdapter.entries.get(mPager.getCurrentItem())
					.getDescriptor()).getParking();
		} catch (Exception ignored) {
		}

		// Existing cards are re-measured and sorted before the new parkings are added.
		reCalculateDistanceAndSortCard();
		if (event.getNewNavParkings() != null) {
			mSlidingPagerAdapter.add(event.getNewNavParkings());
		}

		Utilities.printWithTag("Card_Sorting", "Slider Parkings Sorted :)");

		// Sorting can move the card on screen, so the pager jumps back to the same parking without
		// animation; the search skips index 0 and the last index, which are the corners.
		if (currentParking != null) {
			for (int i = 1; i < mSlidingPagerAdapter.entries.size() - 1; i++) {
				Parking parking = ((ParkingDescriptor) mSlidingPagerAdapter.entries.get(i).getDescriptor())
						.getParking();
				if (parking.equals(currentParking)) {
					if (mPager.getCurrentItem() != i)
						mPager.setCurrentItem(i, false);
					break;
				}
			}
		}

	}

	/**
	 * Distances are refreshed from the app's last known location for the inner entries only.
	 * distanceTo returns metres as a float, so the cast truncates: 152.8 becomes 152.
	 */
	public void reCalculateDistanceAndSortCard() {
		Location myLastLocation = ValteRexApp.getInstance().getMyLastLocation();
		for (int i = 1; i < mSlidingPagerAdapter.entries.size() - 1; i++) {
			Parking parking = ((ParkingDescriptor) mSlidingPagerAdapter.entries.get(i).getDescriptor()).getParking();
			parking.setDistance((long) myLastLocation.distanceTo(parking.getLocation()));
		}
		mSlidingPagerAdapter.sortAllCards();

	}

	public void onEventMainThread(NavigateToCardEvent event) {
		// Marks the next page change as a pin tap, which record() does not log. A tap on the card
		// already shown changes no page, so the mark is dropped again.
		mAction = ACTION.TAP_PIN;
		// The search also compares against the corner tags LEFT and RIGHT, and its counter equals
		// the pager position of each entry.
		int i = 0;
		for (ArrayPagerAdapter.PageEntry pe : mSlidingPagerAdapter.entries) {
			if (event.getId().equalsIgnoreCase(pe.getDescriptor().getFragmentTag())) {
				if (i == mPager.getCurrentItem()) {
					mAction = ACTION.NULL;
				}
				mPager.setCurrentItem(i);
				return;
			}
			i++;
		}
		// No card matches the id. If the right corner is already shown, no page change will
		// follow, so its text is set here and the mark is cleared. Otherwise the flag is set
		// before moving, and onPageSelected shows the far-parking text.
		if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
			mShowPPinText = true;
			mRightMostCard.setExplanationText(true);
			mAction = ACTION.NULL;
		} else {
			mShowPPinText = true;
			mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
		}
	}

	public void onEventMainThread(RemoveSliderCardEvent event) {
		int i = 0;
		for (ArrayPagerAdapter.PageEntry pe : mSlidingPagerAdapter.entries) {
			if (event.getId().equalsIgnoreCase(pe.getDescriptor().getFragmentTag())) {
				// The page that was last selected is never removed, so the card on screen stays
				// put.
				if (i != mLastSelectedIndex) {
					mSlidingPagerAdapter.remove(i);
				}
				break;
			}
			i++;
		}
	}

	/**
	 * Cause of the next page change. TAP_PIN and NULL exist only to suppress swipe inference and
	 * are never logged.
	 */
	public enum ACTION {
		SWIPE_LEFT, SWIPE_RIGHT, TAP_LEFT, TAP_RIGHT, TAP_PIN, NULL;

		public ACTION record(Context context) {
			switch (this) {
				case SWIPE_LEFT:
					GaUtils.sendEvent(context, "Slider Navigation", "Swipe", "Left", 1L);
					break;
				case SWIPE_RIGHT:
					GaUtils.sendEvent(context, "Slider Navigation", "Swipe", "Right", 1L);
					break;
				case TAP_LEFT:
					GaUtils.sendEvent(context, "Slider Navigation", "Tap", "Left", 1L);
					break;
				case TAP_RIGHT:
					GaUtils.sendEvent(context, "Slider Navigation", "Tap", "Right", 1L);
					break;
				default:
					break;
			}
			return NULL;
		}
	}

}
