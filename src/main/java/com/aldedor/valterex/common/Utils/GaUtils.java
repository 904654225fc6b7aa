/*
 * Sends app analytics to two services at once. Each sendEvent variant builds a Google Analytics
 * event hit from a category, an action and a label, and also records a KISSmetrics event named by
 * the label. That KISSmetrics record carries the last reported screen name, the category, the
 * action and a timestamp to the minute. Callers use only the static methods, which all go through
 * one lazily created instance holding the tracker, the KISSmetrics handle and the current screen
 * name. sendScreenView maps an activity class name to a display name, stores it as the current
 * screen and sends a screen hit, so later events are tagged with that screen.
 */
package com.aldedor.valterex.common.Utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kissmetrics.sdk.KISSmetricsAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GaUtils {

	/**
	 * Single shared instance, created on the first getInstance call and reused afterwards; every
	 * static entry point reaches the tracker, the KISSmetrics handle and the current screen
	 * through it.
	 */
	static GaUtils instance;
	/**
	 * Google Analytics property id that getGaTracker passes to newTracker when it first creates
	 * the app tracker.
	 */
	public static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	/**
	 * SimpleDateFormat pattern for the Date property on KISSmetrics records: four-digit year,
	 * two-digit month and day, a hyphen, then the 24-hour hour and the minute joined by a dot, in
	 * the device's default time zone.
	 */
	private static final String DATE_FORMAT_STRING_KISSMETRICS = "yyyyMMdd-HH.mm";
	/**
	 * Event categories. Each is sent as the hit category and copied into the KISSmetrics Category
	 * property; sendTripRecOptInEvent always uses GA_CAT_TRIP_RECORDER.
	 */
	public static final String GA_CAT_ON_BOARDING = "OnBoarding";
	public static final String GA_CAT_WELCOME = "Welcome";
	public static final String GA_CAT_HOME = "Home";
	public static final String GA_CAT_MAP = "Map";
	public static final String GA_CAT_SETTINGS = "Settings";
	public static final String GA_CAT_USERADMIN = "User Admin";
	public static final String GA_CAT_VEHICLES = "Vehicles";
	public static final String GA_CAT_PARKING = "Parking";
	public static final String GA_CAT_THIRD_PARTY_API = "Third Party API";
	public static final String GA_CAT_SUPPORT = "Support";
	public static final String GA_CAT_POSTING = "Posting";
	public static final String GA_CAT_HANDSHAKE = "Handshake";
	public static final String GA_CAT_REWARD = "Reward";
	public static final String GA_CAT_EXTSOCIAL = "Ext. Social";
	public static final String GA_CAT_SLIDER_NAV = "Slider Navigation";
	public static final String GA_CAT_GENERIC = "Generic";
	public static final String GA_CAT_TRIP_RECORDER = "Trip Recorder";

	// GA Actions (ACT)
	public final static String GA_ACT_NEW_USER = "New User";
	public final static String GA_ACT_EXISTING_USER = "Existing User";
	public final static String GA_ACT_PARKING_SEARCH = "Parking Search";
	public static final String GA_ACT_SHOW_PARKING = "Show Parkings";
	public static final String GA_ACT_SEARCH = "Search";
	public static final String GA_ACT_AUTO = "Automatic";
	public static final String GA_ACT_MENU = "Menu";
	public static final String GA_ACT_ROW_SELECT = "Select from List";
	public static final String GA_ACT_PIN_CLICK = "Pin Click";
	public static final String GA_ACT_PIN_OPTIONS = "Pin Options";
	public static final String GA_ACT_BTNCLICK = "Button Click";
	public static final String GA_ACT_TXTCLICK = "Text Click";
	public static final String GA_ACT_APP = "App";
	public static final String GA_ACT_MAP_CLICK = "Map Click";
	public static final String GA_ACT_FLIP_SWITCH = "Flip Switch";
	public static final String GA_ACT_TAP = "Tap";
	public static final String GA_ACT_SWIPE = "Swipe";
	public static final String GA_ACT_PINCH = "Pinch";
	public static final String GA_ACT_TRAGGA = "Tragga";

	/**
	 * GA_ACT_TRIP_REC_OPT_IN is the action that sendTripRecOptInEvent always sends.
	 */
	public static final String GA_ACT_TRIP_REC_OPT_IN = "trip rec - opt-in";
	public static final String GA_ACT_TRIP_REC_TRP_SUBMITTED = "trip rec - trip submitted";
	/**
	 * Prefix and suffix meant to go around a trip count: PRE, then a count of 5, then POST gives
	 * "trip rec - 5 trip completed", because the spaces inside each piece supply the separators.
	 */
	public static final String GA_ACT_TRIP_REC_N_TRIP_COMPLETED_PRE = "trip rec - ";
	public static final String GA_ACT_TRIP_REC_N_TRIP_COMPLETED_POST = " trip completed";

	public final static String GA_ACT_ROUTE_LOOKUP = "Google Directions Routing Request";

	// GA Labels (LBL)
	public final static String GA_LBL_CONTACTUS = "Contact us";
	/**
	 * Event labels. Besides labelling the GA hit, the label is the event name that KISSmetrics
	 * records under, so changing one of these texts starts a new event name there.
	 */
	public final static String GA_LBL_MESSAGE = "Message";
	public final static String GA_LBL_CALL = "Call";
	public final static String GA_LBL_CHOOSEPROFILEPIC = "Choose Profile Pic";
	public final static String GA_LBL_TAKEPROFILEPIC = "Take Profile Pic";
	public final static String GA_LBL_SAVEPROFILE = "Save Profile Changes";
	public final static String GA_LBL_MYPROFILE = "My Profile";
	public final static String GA_LBL_MYVEHICLES = "My Vehicles";
	public final static String GA_LBL_PRIVACYPOLICY = "Privacy Policy";
	public final static String GA_LBL_TANDC = "Terms and Conditions";
	public final static String GA_LBL_NEXT_VEHICLE = "Next Vehicle";
	public final static String GA_LBL_PREVIOUS_VEHICLE = "Previous Vehicle";
	public final static String GA_LBL_FINDMYVEHICLE = "Find My Vehicle";
	public final static String GA_LBL_SETTINGS = "Settings";
	public final static String GA_LBL_ADD_VEHICLE = "Add Vehicles";
	public final static String GA_LBL_EDIT_VEHICLE = "Edit Vehicle";
	public final static String GA_LBL_DELETE_VEHICLE = "Delete Vehicle";
	public static final String GA_LBL_VEHICLE_UPDATE = "Update Vehicle";
	public final static String GA_LBL_LOGIN = "Log in";
	public final static String GA_LBL_SIGN_UP = "Register";
	public final static String GA_LBL_PARKING_INFO = "View Vehicle Parking";
	public final static String GA_LBL_PARKING_METER = "View/Edit Parking Meter";
	public final static String GA_LBL_PARKING_NOTES = "View/Edit Parking notes";
	public final static String GA_LBL_VEHICLE_SAVE = "Save New Vehicle";
	public final static String GA_LBL_VEHICLE_MAKE = "Select Vehicle Make";
	public final static String GA_LBL_VEHICLE_MODEL = "Select Vehicle Model";
	public final static String GA_LBL_VEHICLE_YEAR = "Select Vehicle Year";
	public final static String GA_LBL_VEHICLE_COLOR = "Set Vehicle Colour";

	public final static String GA_LBL_VEHICLE_TYPE_CAR = "Set Vehicle Type (Car)";
	public final static String GA_LBL_VEHICLE_TYPE_TRUCK = "Set Vehicle Type (Truck)";
	public final static String GA_LBL_VEHICLE_TYPE_MOTORBIKE = "Set Vehicle Type (Motorbike)";
	public final static String GA_LBL_VEHICLE_TYPE_BICYCLE = "Set Vehicle Type (Biycle)";
	public final static String GA_LBL_VEHICLE_TYPE_BOAT = "Set Vehicle Type (Boat)";
	public final static String GA_LBL_VEHICLE_PARKING_HISTORY = "View/Edit Parking History";
	public final static String GA_LBL_BOOK_PARKING = "Book Parking for Handshake";
	public static final String GA_LBL_ROUTE_TO_TRAGGA_PIN = "Route to Tragga Pin";
	public static final String GA_LBL_ROUTE_TO_VEHICLE_PIN = "Route to Vehicle Pin";
	public static final String GA_LBL_ROUTE_TO_HANDSHAKE_PIN = "Route to Handshakeable Pin";
	public static final String GA_LBL_ROUTE_TO_GARAGE_PIN = "Route to commercial Pin";
	public static final String GA_LBL_ROUTE_TO_TRAGGA_CONFIRM_PIN = "Route to Tragga Confirmed Pin";
	public static final String GA_LBL_GARAGE_DETAILS = "View Commercial Garage";
	public final static String GA_LBL_MAP_SEARCH_SUCCESS = "Map Search Success";
	public final static String GA_LBL_MAP_SEARCH_FAILED = "Map Search Failed";
	public final static String GA_LBL_MAP_CLICK = "Map Click";
	public final static String GA_LBL_PARKING = "Parking (Tragga)";
	public final static String GA_LBL_VACATING = "Vacating (Tragga)";
	public final static String GA_LBL_VACATED = "Vacated (Tragga)";
	public static final String GA_LBL_PARK = "Park Click";
	public static final String GA_LBL_AUTO_PARKED = "Parking Auto-Save (Tragga)";
	public static final String GA_LBL_PARK_TRAGGA_SAVE = "Parking Save (Tragga)";
	public static final String GA_LBL_PARK_TRAGGA_CANCEL = "Parking Cancel (Tragga)";
	public static final String GA_LBL_VACATING_OK = "Vacating Save (Tragga)";
	public static final String GA_LBL_VACATING_CANCEL = "Vacating Cancel (Tragga)";
	public static final String GA_LBL_VACATED_OK = "Vacated Confirm (Tragga)";
	public static final String GA_LBL_VACATED_CANCEL = "Vacated Cancel (Tragga)";
	public static final String GA_LBL_POST_TRAGGA_SAVE = "Posting Save (Tragga)";
	public static final String GA_LBL_POST_TRAGGA_CANCEL = "Posting Cancel (Tragga)";
	public static final String GA_LBL_ACTIVATE_TRAGGA_OK = "Activate at Install Confirm (Tragga)";
	public static final String GA_LBL_ACTIVATE_TRAGGA_CANCEL = "Activate at Install Cancel (Tragga)";
	public static final String GA_LBL_TRAGGA_DISABLE = "Disable (Tragga)";
	public static final String GA_LBL_TRAGGA_ENABLE = "Enable (Tragga)";
	public static final String GA_LBL_VACATING_NOTIF_ENABLE = "Enable Vacating Notification (Tragga)";
	public static final String GA_LBL_VACATING_NOTIF_DISABLE = "Disable Vacating Notification (Tragga)";
	public static final String GA_LBL_VACATED_NOTIF_ENABLE = "Enable Vacated Notification (Tragga)";
	public static final String GA_LBL_VACATED_NOTIF_DISABLE = "Disable Vacated Notification (Tragga)";
	public static final String GA_LBL_USE_GOOGLE_MAPS_ENABLE = "Enable Google Maps (Tragga)";
	public static final String GA_LBL_USE_GOOGLE_MAPS_DISABLE = "Disable Google Maps(Tragga)";
	public static final String GA_LBL_FULL_PRECISION_ENABLE = "Enable Full Precision (Tragga)";
	public static final String GA_LBL_FULL_PRECISION_DISABLE = "Disable Full Precision (Tragga)";
	public static final String GA_LBL_PARKING_NOTIF_ENABLE = "Enable Parking Notification (Tragga)";
	public static final String GA_LBL_PARKING_NOTIF_DISABLE = "Disable Parking Notification (Tragga)";
	public static final String GA_LBL_PARKING_METER_OK = "View/Edit Parking Meter (saved)";
	public static final String GA_LBL_PARKING_METER_CANCEL = "View/Edit Parking Meter (cancel)";
	public static final String GA_LBL_PARKING_NOTES_OK = "View/Edit Parking notes (saved)";
	public static final String GA_LBL_PARKING_NOTES_CANCEL = "View/Edit Parking notes (canceled)";
	public final static String GA_LBL_LOGOUT_OK = "Log out (confirmed)";
	public final static String GA_LBL_LOGOUT_CANCEL = "Log out (canceled)";
	public static final String GA_LBL_CHANGE_LOCATION = "Parking Location Change";
	public static final String GA_LBL_PARK_SAVE = "Parking Save";
	public static final String GA_LBL_PARK_CANCEL = "Parking Cancel";
	public static final String GA_LBL_PARK_HERE = "Parking by Dropped Pin";
	public static final String GA_LBL_CHANGE_LOCATION_OK = "Parking Location Change (confirmed)";
	public static final String GA_LBL_CHANGE_LOCATION_CANCEL = "Parking Location Change (canceled)";
	/**
	 * The escaped quotes put quotation marks into the label text itself, giving "No Parking"
	 * Screen.
	 */
	public final static String GA_LBL_NO_PARKING = "\"No Parking\" Screen";
	public final static String GA_LBL_FBWALLPOST = "Facebook Wall Post";
	public final static String GA_LBL_FBLOGIN = "FB Log in";
	public final static String GA_LBL_GUESTACCESS = "Guest Access";
	public static final String GA_LBL_FORGOTPASSWORD = "Forgot Password";
	public static final String GA_LBL_RESETPASSWORD = "Reset Password";
	public static final String GA_LBL_UN_POST = "Unpost Click";
	public static final String GA_LBL_POST = "Post Click";
	public static final String GA_LBL_POST_SAVE = "Posting Save";
	public final static String GA_LBL_APP_UPDATED = "Updated";
	public final static String GA_LBL_ARRIVED = "\"Arrived\" message";
	public final static String GA_LBL_FORM_COMPLETE = "reward form completed";
	public static final String GA_LBL_FORM_SENT = "reward form sent out";
	public static final String GA_LBL_POST_CANCEL = "Posting Cancel";
	public static final String GA_LBL_POST_CHANGE_LOCATION = "Posting Location Change";
	public static final String GA_LBL_LEFT = "Left";
	public static final String GA_LBL_RIGHT = "Right";
	public static final String GA_LBL_POST_CHANGE_LOCATION_OK = "Posting Location Change (confirmed)";
	public static final String GA_LBL_POST_CHANGE_LOCATION_CANCEL = "Posting Location Change (canceled)";
	public static final String GA_LBL_POST_THIS = "Post this Parking";
	public static final String GA_LBL_DELETE_ACCOUNT_OK = "Delete Account (confirmed)";
	public static final String GA_LBL_DELETE_ACCOUNT_CANCEL = "Delete Account (canceled)";
	public static final String GA_LBL_GARAGE_SLOT = "View/Edit Parking Garage Slot";
	public static final String GA_LBL_GARAGE_SLOT_OK = "View/Edit Parking Garage Slot (saved)";
	public static final String GA_LBL_GARAGE_SLOT_CANCEL = "View/Edit Parking Garage Slot (canceled)";
	public static final String GA_LBL_SUCCESSFULLY_PARKED_WITHIN_20M = "Successfully Parked Within 20m";
	public static final String GA_LBL_SUCCESSFULLY_PARKED_WITHIN_100M = "Successfully Parked Within 100m";
	public static final String GA_LBL_NUMBER_PARKINGS = "Number of Parkings";
	public static final String GA_LBL_MIN_DISTANCE_M = "Minimum Distance in m";
	public static final String GA_LBL_SELECT_AND_ARRIVAL_WITHIN_20M = "Select AND Arrival within 20m";
	public static final String GA_LBL_SELECT_AND_ARRIVAL_WITHIN_100M = "Select AND Arrival within 100m";
	public final static String GA_LBL_ONBOARDING_COMPLETED = "Onboarding Completed";
	public final static String GA_LBL_AUTO_OPT_IN = "Auto Opt-In";
	public final static String GA_LBL_OPT_IN = "Opt-In";
	public final static String GA_LBL_OPT_OUT = "Opt-Out";
	public final static String GA_LBL_SETTINGS_OPT_IN = "Settings Opt-In";
	public final static String GA_LBL_SETTINGS_OPT_OUT = "Settings Opt-Out";
	public final static String GA_LBL_HS_INITIATED = "Handshake Initiated";
	public final static String GA_LBL_HS_ABORTCANCEL = "Handshake Not Cancelled";
	public final static String GA_LBL_HS_CONFIRMCANCEL = "Handshake Cancelled";
	public final static String GA_LBL_HS_COMPLETED = "Handshake Completed";
	public static final String GA_LBL_MAP_SWIPE = "Map Swipe";
	/**
	 * Label that sendTripRecOptInEvent uses for both the GA hit and the KISSmetrics event name.
	 */
	public static final String GA_LBL_TRIP_RECORDER_OPT_IN = "Trip Recorder Opt-in";

	/**
	 * Lower-case action texts. GA_ACT_FORM_SENT and GA_ACT_FORM_COMPLETE hold the same text as
	 * GA_LBL_FORM_SENT and GA_LBL_FORM_COMPLETE, so the same words can show up as an action and as
	 * a label.
	 */
	public static final String GA_ACT_ONBOARDING_COMPLETED = "onboarding completed";
	public static final String GA_ACT_FORM_SENT = "reward form sent out";
	public static final String GA_ACT_FORM_COMPLETE = "reward form completed";

	public static final String GA_LBL_ROUTING_SUCCESS = "success";
	public static final String GA_LBL_ROUTING_FAILURE = "failure";
	public static final String GA_LBL_ROUTING_CACHE_HIT = "cache hit";
	/**
	 * Ends with a space, so a value appended to it, such as 3, reads "Trip Recorder Milestone 3".
	 */
	public static final String GA_LBL_TRIP_RECORDER_MILESTONE = "Trip Recorder Milestone ";
	public static final String GA_LBL_TRIP_RECORDING_SUBMITTED = "Trip Recording Submitted";

	public static final String GA_LBL_TAP_APP_LAUNCHED = "App Launched";
	public static final String GA_LBL_TAP_APP_MOVED_TO_FOREGROUND = "App Moved To Foreground";
	public static final String GA_LBL_TAP_APP_MOVED_TO_BACKGROUND = "App Moved To Background";
	public static final String GA_LBL_TAP_APP_CLOSED = "App Closed";

	/**
	 * KISSmetrics property names and values. sendTripRecOptInEvent stores its optInVia argument
	 * under GA_PROP_NAME_TRIP_RECORDER_OPT_IN_VIA, and the Reminder and Settings texts are values
	 * a caller can pass as that argument.
	 */
	public static final String GA_PROP_NAME_TRIP_RECORDINGS = "Trip Recordings";
	public static final String GA_PROP_NAME_TRIP_RECORDER_OPT_IN_VIA = "Trip Recorder Opt-in via";
	public static final String GA_PROP_TRIP_RECORDER_OPT_IN_REMINDER = "Reminder";
	public static final String GA_PROP_TRIP_RECORDER_OPT_IN_SETTINGS = "Settings";

	public final static String GA_ACT_SHOW = "show";

	/**
	 * Maps a fully qualified activity class name to the display name that sendScreenView reports.
	 * The map is static, so all instances share it, and initScreens fills it.
	 */
	static HashMap<String, String> mScreens;
	/**
	 * Display name from the last sendScreenView call. It is null before the first call or after a
	 * call with an unmapped class, and every event records it as its Screen property.
	 */
	String mCurrentScreenName;

	/**
	 * Trackers keyed by role, filled lazily; getGaTracker puts only the APP_TRACKER key.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<GaUtils.TrackerName, Tracker>();

	// KISSmetrics service
	private KISSmetricsAPI mKissApi = KISSmetricsAPI.sharedAPI();

	public void setCurrentScreenName(final String screenName) {
		mCurrentScreenName = screenName;
	}

	public String getCurrentScreenName() {
		return mCurrentScreenName;
	}

	/**
	 * The context is not kept. Construction only rebuilds the static screen table, replacing any
	 * table that sendScreenView built before the first instance existed.
	 */
	private GaUtils(Context context) {
		initScreens();
	}

	/**
	 * Creates the singleton on first use. Only the context of that first call reaches the
	 * constructor; later calls return the same instance whatever context they pass.
	 */
	private static GaUtils getInstance(Context context) {
		if (instance == null) {
			instance = new GaUtils(context);
		}
		return instance;
	}

	/**
	 * Keys for mTrackers; getGaTracker reads and fills only APP_TRACKER.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Creates the app tracker once through GoogleAnalytics.getInstance and newTracker with
	 * PROPERTY_ID, caches it under APP_TRACKER, and returns the cached tracker on every later
	 * call. It is synchronized so two threads arriving together cannot each create and store a
	 * tracker.
	 */
	public synchronized Tracker getGaTracker(Context context) {
		if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			mTrackers.put(TrackerName.APP_TRACKER, t);
		}
		return mTrackers.get(TrackerName.APP_TRACKER);
	}

	/**
	 * Returns the KISSmetrics shared API handle. The field is set when the instance is built, and
	 * the null check fetches it again from sharedAPI if it has become null.
	 */
	public synchronized KISSmetricsAPI getKissApi() {
		if (mKissApi == null) {
			mKissApi = KISSmetricsAPI.sharedAPI();
		}
		return mKissApi;
	}

	/**
	 * Delegates to the four-argument form with a null label, which becomes both the hit label and
	 * the KISSmetrics event name.
	 */
	public static void sendEvent(Context context, String category, String action) {
		sendEvent(context, category, action, null);
	}

	/**
	 * Sends the GA event hit first, then records the same event in KISSmetrics with the label as
	 * the event name. Screen is whatever sendScreenView last stored, so events sent before any
	 * screen view carry null there.
	 */
	public static void sendEvent(Context context, String category,
			String action, String label) {
		GaUtils utils = GaUtils.getInstance(context);
		utils.getGaTracker(context).send(
				new HitBuilders.EventBuilder().setCategory(category)
						.setAction(action).setLabel(label).build());

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Screen", utils.getCurrentScreenName());
		properties.put("Category", category);
		properties.put("Action", action);
		// Each call builds its own formatter and stamps the current time; a time of 9:05, for
		// example, ends the string in -09.05.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING_KISSMETRICS);
		String date = df.format(new Date());
		properties.put("Date", date);

		utils.getKissApi().record(label, properties);
	}

	/**
	 * Works like the four-argument form, but attaches a numeric value to the hit when one is given
	 * and adds a value property to the KISSmetrics record.
	 */
	public static void sendEvent(Context context, String category,
			String action, String label, Long value) {
		GaUtils utils = GaUtils.getInstance(context);
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label);
		// A null value leaves the hit without one.
		if (value != null) {
			event.setValue(value);
		}
		GaUtils.getInstance(context).getGaTracker(context).send(event.build());

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Screen", utils.getCurrentScreenName());
		properties.put("Category", category);
		properties.put("Action", action);
		// String.valueOf on a null Long resolves to the Object overload, so a missing value is
		// recorded as the text "null", while the GA hit above simply omits it.
		properties.put("value", String.valueOf(value));
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING_KISSMETRICS);
		String date = df.format(new Date());
		properties.put("Date", date);

		utils.getKissApi().record(label, properties);
	}

	/**
	 * Works like the four-argument form with one extra KISSmetrics property, named by key and
	 * holding value; the GA hit carries nothing of this pair.
	 */
	public static void sendEvent(Context context, String category,
			String action, String label, String key, String value) {
		GaUtils utils = GaUtils.getInstance(context);

		GaUtils.getInstance(context).getGaTracker(context).send(
				new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Screen", utils.getCurrentScreenName());
		properties.put("Category", category);
		properties.put("Action", action);
		// A null value is stored as the text "null". A key of Screen, Category or Action
		// overwrites that entry, while a key of Date is itself overwritten by the timestamp put
		// after it.
		properties.put(key, String.valueOf(value));
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING_KISSMETRICS);
		String date = df.format(new Date());
		properties.put("Date", date);

		utils.getKissApi().record(label, properties);
	}

	/**
	 * Sends a fixed trip-recorder opt-in event: category, action and label all come from this
	 * class's constants. optInVia, for example GA_PROP_TRIP_RECORDER_OPT_IN_SETTINGS, is stored
	 * under the Trip Recorder Opt-in via property, or as the text "null" when it is null.
	 */
	public static void sendTripRecOptInEvent(Context context, String optInVia) {
		GaUtils utils = GaUtils.getInstance(context);
		GaUtils.getInstance(context)
				.getGaTracker(context)
				.send(new HitBuilders.EventBuilder()
						.setCategory(GaUtils.GA_CAT_TRIP_RECORDER)
						.setAction(GaUtils.GA_ACT_TRIP_REC_OPT_IN)
						.setLabel(GaUtils.GA_LBL_TRIP_RECORDER_OPT_IN).build());

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Screen", utils.getCurrentScreenName());
		properties.put("Category", GaUtils.GA_CAT_TRIP_RECORDER);
		properties.put("Action", GaUtils.GA_ACT_TRIP_REC_OPT_IN);
		properties.put(GaUtils.GA_PROP_NAME_TRIP_RECORDER_OPT_IN_VIA,
				String.valueOf(optInVia));
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING_KISSMETRICS);
		String date = df.format(new Date());
		properties.put("Date", date);

		utils.getKissApi().record(GaUtils.GA_LBL_TRIP_RECORDER_OPT_IN,
				properties);
	}

	/**
	 * Sets user-level properties in KISSmetrics by handing over a new HashMap holding the entries
	 * present at call time. A null map throws NullPointerException from the HashMap copy
	 * constructor.
	 */
	public static void setKissmetricsProps(Context context,
			Map<String, String> properties) {
		getInstance(context).getKissApi().setProperties(
				new HashMap<String, String>(properties));
	}

	/**
	 * className must be the fully qualified class name used as a key in initScreens. An unknown name
	 * reports a null screen and clears the current screen name.
	 */
	public static void sendScreenView(Context context, String className) {
		// Builds the table if no instance has done so yet; if this is the first call, getInstance
		// below rebuilds it once more in the constructor.
		if (mScreens == null) {
			initScreens();
		}
		GaUtils utils = GaUtils.getInstance(context);
		String screenName = mScreens.get(className);
		utils.setCurrentScreenName(screenName);

		// The screen name is set on the tracker itself, so it stays attached to later hits from
		// this tracker until the next screen view changes it.
		Tracker t = utils.getGaTracker(context);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Replaces mScreens with a fresh table on each call. Keys must match the exact class names
	 * that callers pass to sendScreenView, so renaming or moving one of these activities makes its
	 * screen report null until the key here is updated.
	 */
	private static void initScreens() {
		mScreens = new HashMap<String, String>();
		mScreens.put("com.aldedor.valterex.homeUi.HomeActivity","Home UI");
		mScreens.put("com.aldedor.valterex.WebViewActivity", "Policy-Legal UI");
		mScreens.put("com.aldedor.valterex.login.LoginActivity", "Welcome UI");
		mScreens.put("com.aldedor.valterex.ui.WizardActivity", "Wizard UI");
		mScreens.put("com.aldedor.valterex.triprecorder.views.TripRecorderSettingsActivity",
				"Settings UI");
		mScreens.put("com.aldedor.valterex.triprecorder.VehicleTypeActivity",
				"Vehicle Select UI");
		mScreens.put(
				"com.aldedor.valterex.triprecorder.views.ProgressActivity",
				"Progress UI");
		mScreens.put("com.aldedor.valterex.triprecorder.views.RewardActivity",
				"Reward UI");
	}
}
