/*
 * Shows parking spots as markers on a map and keeps them current while the user moves the camera.
 * Parking lists come from the JSON request built in getParkingsRequest. It is sent on the first
 * location fix, when connectivity returns and when the camera target moves more than 0.005
 * degrees. PutParkingMarkers parses each reply off the main thread and adds markers only for ids
 * not yet in mParkings; each marker then refreshes itself through UPDATE_PARKING_MARKER messages
 * until it expires and is removed. The selection is kept as an id in mCurrentSelectedParking and
 * shared with the slider through EventBus events. mMovedToNearestParking separates the first load,
 * which selects the closest pin and reports to the host activity, from every later load.
 */
package com.aldedor.valterex.homeUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BufferedHandler;
import com.aldedor.valterex.common.MapUtilities;
import com.aldedor.valterex.common.MapViewWrapper;
import com.aldedor.valterex.common.MultiLinkText;
import com.aldedor.valterex.common.Parse;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.common.Utils.ButteryProgressBar;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.common.Utils.PermissionUtils;
import com.aldedor.valterex.events.NavigateToCardEvent;
import com.aldedor.valterex.events.NavigateToParkingEvent;
import com.aldedor.valterex.events.NewSliderParkingEvent;
import com.aldedor.valterex.events.RemoveSliderCardEvent;
import com.aldedor.valterex.events.ShowRouteEvent;
import com.aldedor.valterex.events.SliderPopulatedEvent;
import com.aldedor.valterex.events.UpdateSliderCardEvent;
import com.aldedor.valterex.model.Parking;
import com.aldedor.valterex.route.RouteManager;
import com.aldedor.valterex.ui.BaseMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.valterex.sdk.app.PTAppFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnLocationChangeAndGetParkingListener. The Handler.Callback
 * side receives the per-parking marker refresh messages, and the two map listeners drive parking
 * reloads and marker selection.
 */
public class MapHomeFragment extends BaseMapFragment implements Handler.Callback,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    public static final String MAP_FRAG_TAG = "MAP_FRAGMENT_TAG";
    /**
     * Key of the boolean in a parking reply. A false value clears every marker instead of adding
     * any.
     */
    public static final String SUCCESS = "success";
    /**
     * Message code for a scheduled refresh of one marker; the message obj is the parking id
     * string.
     */
    private static final int UPDATE_PARKING_MARKER = 3;
    /**
     * Duration in milliseconds of the bounds animation in navigateToParking.
     */
    private static final int MAP_CAMERA_ANIMATE_DELAY = 700;

    /**
     * Receives this fragment as callback; UPDATE_PARKING_MARKER messages posted to it are handled
     * in handleMessage.
     */
    private BufferedHandler mHandler = new BufferedHandler(this, 5000L);
    /**
     * Used only to delay route drawing after a ShowRouteEvent.
     */
    private final Handler mUIHandler = new Handler();

    /**
     * Keyed by parking id, which is the same string each marker carries as its snippet. This lets
     * marker taps and info windows find their parking.
     */
    private HashMap<String, Parking> mParkings = new HashMap<>();
    private GoogleMap mMap;
    private MapViewWrapper mMapWrapper;
    private ImageView mMyLocation;
    private TextView mTnC;
    private Context mContext;
    private RequestQueue mRequestQueue;
    private JsonObjectRequest mParkingRequest;
    /**
     * Camera aimed at the latest user fix at zoom 15, rebuilt on every fix and on my-location
     * taps.
     */
    private CameraPosition mCamera;
    /**
     * Camera at the time of the last camera-triggered parking request. It is the reference for the
     * 0.005 degree threshold and stays null until the first such request.
     */
    private CameraPosition mPreviousCameraPosition;
    private EventBus mEventBus;
    private OnLocationChangeAndGetParkingListener mCallback;
    /**
     * Stays false until the first parking reply is handled or fails. While false, camera moves
     * send no requests and a reply selects the nearest pin.
     */
    private boolean mMovedToNearestParking;
    private SearchView mSearchView;
    private RouteManager mRouteManager;
    /**
     * Parking id of the selected marker, or null when nothing is selected.
     */
    private String mCurrentSelectedParking;
    private ButteryProgressBar mButteryProgressBar;
    /**
     * Makes only the first location fix animate the camera. It starts false when the fragment is
     * restored from saved state.
     */
    private boolean mMoveCameraToLocation = true;
    /**
     * Set when connectivity returns while the fragment is not resumed; onResume then sends the
     * deferred request.
     */
    private boolean mIsParkingRequestRequired = false;
    private boolean mDummyDataPopulated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment keeps its camera instead of jumping to the first fix.
        if (savedInstanceState != null) {
            mMoveCameraToLocation = false;
            mMovedToNearestParking = false;
        }

        // Registration is undone in onDestroy; the onEventMainThread methods receive the posted
        // events on the main thread.
        mEventBus = EventBus.getDefault();
        mEventBus.register(this);

        setHasOptionsMenu(true);

        // Uses mContext, which onAttach has already set because attaching runs before onCreate.
        checkInternetAvailability();
        // Stays registered until onDestroy, so connectivity changes are seen even while the
        // fragment is stopped.
        getActivity().registerReceiver(mInternetConnectivityBroadcastsReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private final BroadcastReceiver mInternetConnectivityBroadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Utilities.isConnectedToInternet(context)) {
                // A request needs the map and the progress bar in a live state. When the fragment
                // is not resumed, the request is only flagged for onResume.
                if (isResumed()) {
                    sendParkingRequest();
                } else {
                    mIsParkingRequestRequired = true;
                }
            }
        }
    };

    /**
     * Selects the parking with the event's id and frames it together with the user. A null id
     * clears the selection and any route; the lookup then uses the string "null", which normally
     * finds nothing, so the following calls get null and do no more.
     */
    public void onEventMainThread(final NavigateToParkingEvent event) {
        Parking parking;
        if (event.getId() == null) {
            setParkingAsSelected(null);
            mRouteManager.removeAnyDrawnRoute();
        } else {
            // Re-selecting the current parking would only replay the camera animation, so it
            // returns early.
            if (event.getId().equals(mCurrentSelectedParking)) {
                return;
            }
        }
        parking = mParkings.get(String.valueOf(event.getId()));
        setParkingAsSelected(parking);
        navigateToParking(parking);
    }

    /**
     * Draws a route to the event's parking 2 seconds after clearing the old one, unless a route
     * request for that parking is already placed. When the delay ends, the route is drawn only if
     * that parking is still the selected one, so a quick change of selection drops the stale
     * route.
     */
    public void onEventMainThread(ShowRouteEvent event) {
        final Parking parking = event.getParking();
        if (parking != null && !mRouteManager.isRouteRequestPlaced(parking)) {

            mRouteManager.removeAnyDrawnRoute();
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (parking.getParking_id().equals(mCurrentSelectedParking)) {
                        mRouteManager.cacheRoute(parking);
                        mRouteManager.setCurrentRoute(parking);
                    }
                }
            }, 2000L);

        }
    }

    /**
     * Pads the map bottom by the slider height minus 2 px, so camera centring and bounds fitting
     * keep clear of the slider. The my-location button gets 8 dp more, for example a 200 px slider
     * at density 2 gives a map padding of 198 and a button padding of 214 bottom and 16 right. The
     * selected parking is then framed again inside the new padding.
     */
    public void onEventMainThread(SliderPopulatedEvent event) {
        mMap.setPadding(0, 0, 0, event.getSliderHeight() - 2);
        int dp = (int) Utilities.dpToPx(8f, getContext());
        mMyLocation.setPadding(0, 0, dp, event.getSliderHeight() - 2 + dp);

        if (mParkings != null) {
            if (mCurrentSelectedParking != null) {
                Parking parking = mParkings.get(mCurrentSelectedParking);
                if (parking != null) {
                    navigateToParking(parking);
                }
            }
        }

    }

    /**
     * Moves the selection to the given parking, or clears it on null. The previous marker gets its
     * icon rebuilt and is faded to 0.4, and the new one is drawn at full opacity. Both expect the
     * parking to already have a marker.
     */
    private void setParkingAsSelected(Parking parking) {
        if (mCurrentSelectedParking != null && mParkings.get(mCurrentSelectedParking)!=null) {
            Parking currentParking = mParkings.get(mCurrentSelectedParking);
            currentParking.setSelected(false);
            currentParking.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(getPin(currentParking)));
            currentParking.getMarker().setAlpha(0.4f);
        }
        if (parking != null) {
            mCurrentSelectedParking = parking.getParking_id();
            parking.setSelected(true);
            Bitmap iconResource = getPin(parking);
            parking.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconResource));
            parking.getMarker().setAlpha(1.0f);
        } else {
            mCurrentSelectedParking = null;
        }
        // Records the current camera target, not the parking position, as the SDK's map home zone,
        // and also as the parking home zone when a parking was selected. Any exception here is
        // printed and ignored.
        try {
            LatLng latLng = mMap.getCameraPosition().target;
            PTAppFunctions.setMapHomeZone(latLng.latitude, latLng.longitude);
            if (parking != null)
                PTAppFunctions.setParkingHomeZone(latLng.latitude, latLng.longitude);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Keeps the activity as mContext for later view and request setup. It fails fast with a
     * ClassCastException naming the interface if the activity does not implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            mCallback = (OnLocationChangeAndGetParkingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnLocationChangeAndGetParkingListener.class);
        }
    }

    /**
     * Adds the refresh_layout overlay into the first child of the base map view, which is expected
     * to be a ViewGroup. Everything is wrapped in a MapViewWrapper, which becomes the fragment's
     * root, so onViewCreated receives the wrapper and finds the overlay views through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.refresh_layout, (ViewGroup) ((ViewGroup) v).getChildAt(0));
        mMapWrapper = new MapViewWrapper(mContext);
        mMapWrapper.addView(v);
        return mMapWrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // setUpMap assigns mMap, so it has to run before RouteManager is built with it.
        setUpMap();
        mRouteManager = new RouteManager(mMap, mContext);

        MapUtilities.setMapTransparent((ViewGroup) view);
        // A new queue is created for each view and stopped in onDestroyView.
        mRequestQueue = Volley.newRequestQueue(mContext);
        mTnC = (TextView) view.findViewById(R.id.tnc);

        mMyLocation = (ImageView) view.findViewById(R.id.my_location);
        mMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a known fix the camera moves to it at zoom 15. With no fix and no location
                // permission, the host is asked for permission; with the permission but no fix,
                // the user is told GPS failed.
                if (ValteRexApp.getInstance().getMyLastLocation() != null) {
                    Location location = ValteRexApp.getInstance().getMyLastLocation();
                    mCamera = new CameraPosition(new LatLng(location.getLatitude(),
                            location.getLongitude()), 15.0f, 0, 0);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCamera));
                } else if (!PermissionUtils.isLocationPermissionGranted(getContext())){
                    mCallback.askLocationPermissions();
                }else {
                    Utilities.notifyUser(mContext, R.string.USER_LOCATION_GPS_FAILED_MSG);
                }
            }
        });

        setUpTnCTextView(mTnC);
        mButteryProgressBar = (ButteryProgressBar)view.findViewById(R.id.progress_bar);
    }

    /**
     * Builds two HTML links from string resources, and MultiLinkText handles taps on them.
     */
    private void setUpTnCTextView(TextView textView) {
        String termsAndCondition = "<a href=\"http://www.app-vendor.example/legal/toc\" target=\"_blank\">" +
                getString(R.string.TOC_SHORT) +
                "</a>" +
                "  " +
                "<a href=\"http://www.app-vendor.example/legal/privacypolicy?\" target=\"_blank\"> " +
                getString(R.string.PRIVACY_TITLE) +
                "</a>";
        textView.setText(Html.fromHtml(termsAndCondition));
        textView.setMovementMethod(new MultiLinkText(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);

    }

    /**
     * Runs each time the menu is prepared, so the expand listener and query listener are set again
     * each time. The logo is swapped for a transparent icon while search is expanded and restored
     * when it collapses.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_search);

        Utilities.print("menu Item Not Null");


        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            // Called when SearchView is collapsing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
                return true;
            }

            // Called when SearchView is expanding
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                return true;
            }
        });


        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setQueryHint(getString(R.string.SEARCH));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Focus is cleared to hide the keyboard before the geocoding request. Returning
                // false leaves the default submit handling to the SearchView.
                mSearchView.clearFocus();
                RequestForSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }


        });

        mSearchView.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            // The search item is consumed here, and the action view handles expanding.
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called from onViewCreated and again from onResume, so listeners are reattached and a
     * location permission granted meanwhile turns on the my-location layer. The built-in
     * my-location button is off because the fragment's own mMyLocation image is used instead.
     */
    private void setUpMap() {
        mMap = getMap();
        mMap.getUiSettings().setZoomControlsEnabled(false);

        if (PermissionUtils.isLocationPermissionGranted(getActivity())) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                GaUtils.sendEvent(mContext, "Map", "Map Click", "Map Click");
                // mSearchView is set only in onPrepareOptionsMenu, so this tap handler expects the
                // menu to have been prepared.
                mSearchView.clearFocus();
            }
        });


        // Only markers whose snippet is a known parking id get a custom window. For other markers
        // the method returns null and the map uses its default.
        mMapWrapper.setInfoWindowAdapter(getActivity(), mMap, new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(final Marker m) {

                String snippet = m.getSnippet();
                if (mParkings.containsKey(snippet)) {
                    final Parking parking = mParkings.get(snippet);
                    View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.parking_info_window, null);
                    View btnRoute = infoWindow.findViewById(R.id.btn_route);
                    btnRoute.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The analytics label depends on the parking state, and a parking that
                            // is neither vacating nor vacated sends none.
                            if (parking.isVacating())
                                GaUtils.sendEvent(mContext, "Map", "Pin Options", "Route to Handshakeable Pin");
                            else if (parking.isVacated())
                                GaUtils.sendEvent(mContext, "Map", "Pin Options", "Route to Tragga Pin");

                            // Opens driving directions to the parking in whichever app handles the
                            // URI, then hides the window.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url.directionUri(
                                    parking.getLatitude(),
                                    parking.getLongitude())));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            m.hideInfoWindow();
                        }
                    });
                    return infoWindow;
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending message, so marker refreshes stop while paused; onResume restarts
        // them through updateParkingMarker.
        mHandler.removeCallbacksAndMessages(null);

        try {
            // Saves the camera target as the map home zone, and failures are ignored silently.
            LatLng latLng = mMap.getCameraPosition().target;
            PTAppFunctions.setMapHomeZone(latLng.latitude, latLng.longitude);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        // Cancels requests tagged with mContext, which is how the search request is tagged. The
        // parking request carries no tag and is cancelled on its own.
        mRequestQueue.cancelAll(mContext);
        if (mParkingRequest != null) {
            mParkingRequest.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The queue is started with the view in onViewCreated, so its threads end with it.
        mRequestQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
        // Pairs with the registration in onCreate; an unregistered receiver would leak the
        // activity.
        getActivity().unregisterReceiver(mInternetConnectivityBroadcastsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies map listeners and the location layer, since permission may have changed while
        // paused.
        setUpMap();

        if (mParkings != null) {
            // Walks every known parking, using the iterator because entries are removed while
            // looping. Selected and unexpired parkings are redrawn, and that also restarts the
            // refresh messages cleared in onPause. Expired, unselected ones are taken off the
            // wrapper, the map, the slider and the route cache.
            Iterator<Map.Entry<String, Parking>> iterator = mParkings.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Parking> entry = iterator.next();
                Parking parking = entry.getValue();
                if (parking.isSelected()) {
                    updateParkingMarker(entry.getKey());
                } else if (!parking.isExpired()) {
                    updateParkingMarker(entry.getKey());
                } else {
                    mMapWrapper.removeMarker(parking.getMarker());
                    parking.getMarker().remove();
                    iterator.remove();
                    if (parking.isInNavSlider()) {
                        mEventBus.post(new RemoveSliderCardEvent(parking.getParking_id()));
                    }
                    mRouteManager.removeCachedParkingRoute(parking.getParking_id());
                }
            }
        }

        // Sends the request deferred by the connectivity receiver while the fragment was not
        // resumed.
        if (mIsParkingRequestRequired) {
            sendParkingRequest();
        }
    }


    /**
     * Geocodes the typed address and animates the camera to the result. The progress bar shows
     * until the reply or the error arrives. An error is reported only while the fragment is
     * attached, because getString needs it. With no connection, only a notice is shown.
     */
    protected void RequestForSearch(String address) {
        if (Utilities.isConnectedToInternet(mContext)) {
            updateRefreshingState(true);
            // The query is encoded before it is put into the search URL.
            String strLocation = Uri.encode(address.trim());
            String address_url = Url.searchLocationLatLng(strLocation);
            JsonObjectRequest jsObjRequest = new
                    JsonObjectRequest(Request.Method.GET, address_url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    handleSearchResponse(response);

                }

                public void handleSearchResponse(JSONObject response) {
                    updateRefreshingState(false);
                    LatLng latLng = Parse.getSearchLocation(response);
                    moveToLocation(latLng);
                    GaUtils.sendEvent(mContext, "Home", "Search", "Map Search Success");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (isAdded()) {
                        Utilities.notifyUser(mContext, getString(R.string.ADDRESS_SEARCH_FAILED_MSG));
                        updateRefreshingState(false);
                        GaUtils.sendEvent(mContext, "Home", "Search", "Map Search Failed");
                    }
                }
            });
            // Tagged with the context, so that onStop cancels it with the other requests.
            jsObjRequest.setTag(mContext);
            mRequestQueue.add(jsObjRequest);
        } else {

            Utilities.notifyUser(mContext, R.string.INTERNET_ALERT_TITLE);
        }
    }

    /**
     * A null position, meaning the search reply held no usable location, is reported as a failed
     * address search.
     */
    public void moveToLocation(LatLng latLng) {


        if (latLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(latLng, 15.0f, 0, 0)));
        } else {
            Utilities.notifyUser(mContext, getString(R.string.ADDRESS_SEARCH_FAILED_MSG));
        }

    }

    /**
     * Stores every fix app-wide and updates the route. Only the first fix, while
     * mMoveCameraToLocation is true, moves the camera. If no parking load has finished yet, that
     * same fix also sends a request centred on the user, where both the search centre and the user
     * position are the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        ValteRexApp.getInstance().setMyLastLocation(location);
        mCamera = new CameraPosition(new LatLng(location.getLatitude(),
                location.getLongitude()), 15.0f, 0, 0);

        if (mMoveCameraToLocation) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCamera));
            mMoveCameraToLocation = false;
            if (!mMovedToNearestParking) {
                updateRefreshingState(true);
                mParkingRequest = getParkingsRequest(location.getLatitude(), location.getLongitude(),
                        location.getLatitude(), location.getLongitude());
                mRequestQueue.add(mParkingRequest);

            }
        }

        mRouteManager.updateRouteOnUserLocationChange(location);
        // Failures while passing the fix to the application are ignored.
        try {
            ((ValteRexApp) getActivity().getApplication()).newLocationReceived(location);
        }catch (Exception ex){

        }
    }

    /**
     * Reloads parkings for the new camera target once the first load is done and the target moved
     * far enough. The user's last fix is sent along with the target. If mParkings is null, it is
     * only recreated and no request goes out.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if (mMovedToNearestParking) {
            if (mParkings != null) {
                if (isSignificantCameraChange(cameraPosition)) {
                    updateRefreshingState(true);
                    Location location = ValteRexApp.getInstance().getMyLastLocation();
                    mParkingRequest = getParkingsRequest(cameraPosition.target.latitude,
                            cameraPosition.target.longitude, location.getLatitude(), location.getLongitude());
                    mRequestQueue.add(mParkingRequest);
                    // Updated only when a request is sent, so small moves add up until they cross
                    // the threshold.
                    mPreviousCameraPosition = cameraPosition;
                }
            } else {
                mParkings = new HashMap<>();
            }
        }

    }

    /**
     * Compares against the target of the last camera-triggered request and is true when there is
     * none yet. For example, from latitude 52.5200, a move to 52.5230 differs by 0.003 and sends
     * nothing, while 52.5260 differs by 0.006 and exceeds 0.005.
     */
    private boolean isSignificantCameraChange(CameraPosition cameraPosition) {
        return mPreviousCameraPosition == null || Math.abs(mPreviousCameraPosition.target.latitude - cameraPosition.target.latitude) > 0.005
                || Math.abs(mPreviousCameraPosition.target.longitude - cameraPosition.target.longitude) > 0.005;
    }

    /**
     * Builds, but does not queue, a GET request for parkings around the given centre with the user
     * position. Any request still held in mParkingRequest is cancelled first, so only the newest
     * reply is handled. Each request carries an Authorization header built from the context.
     */
    private JsonObjectRequest getParkingsRequest(double latitude, double longitude,
                                                 double myLastLatitude,
                                                 double myLastLongitude) {
        if (mParkingRequest != null) {
            mParkingRequest.cancel();
        }
        // The URL builder takes longitude before latitude for both positions.
        String url = Url.parkingsUrl(getActivity(), 0L, longitude,
                latitude, myLastLongitude, myLastLatitude);
        return new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        handleParkingsResponse(response);

                    }

                    public void handleParkingsResponse(JSONObject response) {
                        try {
                            // On success, parsing and marker creation move to PutParkingMarkers. A
                            // false flag removes every marker. A JSON error is only printed and
                            // leaves the progress bar visible.
                            if (response.getBoolean(SUCCESS)) {
                                new PutParkingMarkers().execute(response);
                            } else {
                                removeAllParkingMarkers();
                                updateRefreshingState(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateRefreshingState(false);
                // A failed first load still counts as done, and the host gets an empty list, so
                // camera-triggered reloads can start.
                if (!mMovedToNearestParking) {
                    mMovedToNearestParking = true;
                    mCallback.onGetNearestParkingSpotsFirstTime(new ArrayList<Parking>());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", Url.getAuthorizationKeyParam(mContext));
                return params;
            }
        };

    }

    /**
     * Completes the first load. The closest new parking, if any, is selected, framed and given a
     * drawn route. The flag is set even when no parking was found, and the host receives the
     * parkings chosen for the slider.
     */
    private void moveToNearestParking(Parking parking, ArrayList<Parking> validParkings) {
        if (parking != null) {
            setParkingAsSelected(parking);
            navigateToParking(parking);
            mRouteManager.cacheRoute(parking);
            mRouteManager.setCurrentRoute(parking);
        }
        mMovedToNearestParking = true;
        mCallback.onGetNearestParkingSpotsFirstTime(validParkings);
    }

    /**
     * Fits the camera to the user and the parking with 64 dp padding, animating for
     * MAP_CAMERA_ANIMATE_DELAY ms. It expects a last location to be stored in ValteRexApp, and a
     * null parking does nothing.
     */
    private void navigateToParking(Parking parking) {
        if (parking != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Location myLocation = ValteRexApp.getInstance().getMyLastLocation();
            builder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            builder.include(new LatLng(parking.getLatitude(), parking.getLongitude()));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                    (int)Utilities.dpToPx(64, getActivity().getApplicationContext())), MAP_CAMERA_ANIMATE_DELAY, null);
        }
    }

    /**
     * Takes every marker off the wrapper and the map, empties mParkings and drops pending refresh
     * messages. mCurrentSelectedParking is left as it is.
     */
    public void removeAllParkingMarkers() {
        if (mParkings != null) {
            for (Map.Entry<String, Parking> entry : mParkings.entrySet()) {
                mMapWrapper.removeMarker(entry.getValue().getMarker());
                entry.getValue().getMarker().remove();
            }
            mParkings.clear();
            mHandler.removeMessages(UPDATE_PARKING_MARKER);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Swaps in a one-shot listener, so the camera move that follows a tap does not count as a
        // user pan and fetch parkings. The first camera change puts this fragment back as the
        // listener.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mMap.setOnCameraChangeListener(MapHomeFragment.this);
            }
        });
        // The slider is told to show the tapped card. Only parkings already in the slider are also
        // selected and framed, through NavigateToParkingEvent.
        mEventBus.post(new NavigateToCardEvent(marker.getSnippet()));
        Parking parking = mParkings.get(marker.getSnippet());
        if (parking != null && parking.isInNavSlider()) {
            mEventBus.post(new NavigateToParkingEvent(parking.getParking_id()));
        }
        // Returning true stops the map's default tap handling of centring and opening the info
        // window.
        return true;
    }


    /**
     * Refreshes one marker and decides its lifetime, doing nothing for an unknown or null id. If
     * its expiry is still ahead, the icon and opacity are redrawn, an open info window is
     * reopened, the slider card is updated and the next refresh is queued. An expired vacating
     * parking becomes vacated with a new timestamp and is re-evaluated at once. An expired parking
     * that is still selected is retried every 3 seconds. Any other expired parking is removed from
     * the wrapper, map, mParkings, slider and route cache.
     */
    private void updateParkingMarker(String p_id) {
        if (mParkings != null && p_id != null && mParkings.containsKey(p_id)) {
            Parking parking = mParkings.get(p_id);

            // For example, an expiry 10000 ms ahead gives a positive difference and keeps the
            // marker, while an expiry equal to now gives 0 and falls to the later branches.
            if (parking.getExpiryTimeStamp() - System.currentTimeMillis() > 0) {
                Bitmap iconResource = getPin(parking);

                // Read before setIcon so that an open window can be shown again after the icon
                // change.
                boolean isInfoWindowShown = parking.getMarker().isInfoWindowShown();
                parking.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconResource));
                if (parking.isSelected()) {
                    parking.getMarker().setAlpha(1.0f);
                } else {
                    parking.getMarker().setAlpha(0.4f);
                }
                if (isInfoWindowShown) {
                    parking.getMarker().showInfoWindow();
                }

                if (parking.isInNavSlider()) {
                    mEventBus.post(new UpdateSliderCardEvent(parking.getParking_id()));
                }

                schedulePinUpdateMessage(p_id, parking.getNextUpdateInterval());

            } else if (parking.isVacating()) {
                parking.setState("vacated");
                parking.setTimeStamp(System.currentTimeMillis());
                updateParkingMarker(p_id);

            } else if (mCurrentSelectedParking != null && mCurrentSelectedParking.equals(p_id)) {
                schedulePinUpdateMessage(p_id, 3000L);

            } else {
                mMapWrapper.removeMarker(parking.getMarker());
                parking.getMarker().remove();
                mParkings.remove(p_id);
                if (parking.isInNavSlider()) {
                    mEventBus.post(new RemoveSliderCardEvent(parking.getParking_id()));
                }
                mRouteManager.removeCachedParkingRoute(parking.getParking_id());
            }
        }
    }

    /**
     * Decodes the parking's pin drawable each time it is called; the resource id depends on the
     * parking's own state.
     */
    private Bitmap getPin(Parking parking) {
        int pinId = parking.getPinId();
        return BitmapFactory.decodeResource(mContext.getResources(), pinId);
    }

    /**
     * Queues a refresh for the id after delay ms. It does nothing when hasMessages already reports
     * one pending for that id, which keeps at most one refresh chain per parking.
     */
    public void schedulePinUpdateMessage(String p_id, long delay) {
        if (!mHandler.hasMessages(UPDATE_PARKING_MARKER, p_id)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_PARKING_MARKER, p_id), delay);
        }
    }

    /**
     * Messages other than UPDATE_PARKING_MARKER return false so they are not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_PARKING_MARKER:
                updateParkingMarker((String) msg.obj);
                return true;
        }
        return false;
    }


    private void updateRefreshingState(boolean visibility) {

        if (visibility) {
            mButteryProgressBar.setVisibility(View.VISIBLE);
        } else {
            mButteryProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * onGetNearestParkingSpotsFirstTime is called when the first parking load ends, with an empty
     * list if it failed. askLocationPermissions is called from the my-location button.
     */
    public interface OnLocationChangeAndGetParkingListener {
        public void onGetNearestParkingSpotsFirstTime(ArrayList<Parking> parkings);
        public void askLocationPermissions();
    }

    /**
     * With no connection, shows a dialog that can only close through its buttons: one dismisses
     * it, and the other opens system settings. API 21 and above use the Material light alert
     * theme.
     */
    public void checkInternetAvailability() {
        if (!Utilities.isConnectedToInternet(mContext)) {
            AlertDialog.Builder alert_box;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alert_box = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alert_box = new AlertDialog.Builder(mContext);
            }

            alert_box.setCancelable(false);
            alert_box.setTitle(mContext.getString(R.string.INTERNET_ALERT_TITLE));
            alert_box.setMessage(mContext.getString(R.string.INTERNET_ALERT_FOR_PARKING_MSG));
            alert_box.setNegativeButton(mContext.getString(R.string.CLOSE), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert_box.setPositiveButton(mContext.getString(R.string.MENU_SETTINGS), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mContext.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    dialog.dismiss();
                }
            });
            alert_box.create().show();
        }
    }

    public void sendParkingRequest() {
        // Cleared first, so a deferred request is sent only once even when no fix is available
        // yet.
        mIsParkingRequestRequired = false;
        Location myLocation = ValteRexApp.getInstance().getMyLastLocation();
        // Without a stored fix nothing is sent. With one, the search centre and the user position
        // are both the fix.
        if (myLocation != null) {

            updateRefreshingState(true);
            mParkingRequest = getParkingsRequest(myLocation.getLatitude(), myLocation.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
            mRequestQueue.add(mParkingRequest);

        }
    }

    /**
     * Turns a successful parking reply into markers. doInBackground only parses and sorts
     * parkings, and onPostExecute does all map and event work on the main thread. The three lists
     * are passed in a fixed order: new parkings by id, slider parkings for a first load and new
     * parkings inside the valuable circle.
     */
    public class PutParkingMarkers extends AsyncTask<JSONObject, Void, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(JSONObject... params) {
            JSONObject response = params[0];
            boolean isTimeWrong = false;
            long clockDiff = 0;

            // The server timestamp is in seconds and is scaled to milliseconds.
            long serverTimeStamp = response.optLong("server_timestamp") * 1000;


            clockDiff = System.currentTimeMillis() - serverTimeStamp;
            // Device time that is more than 60 seconds off is corrected. For example, a device
            // 90000 ms ahead adds 90000 to each parking timestamp, so expiry times follow the
            // device clock.
            isTimeWrong = Math.abs(clockDiff) > 60000;


            Map<String, Parking> newParkings = new HashMap<>();
            ArrayList<Parking> parkingsToShow = new ArrayList<>();
            ArrayList<Parking> valuableParkings = new ArrayList<>();
            JSONArray parkings = response.optJSONArray("parkings");

            if (mParkings == null) {
                mParkings = new HashMap<>();
            }

            try {
                for (int it = 0; it < parkings.length(); it++) {
                    Parking parking = Parking.parse(parkings.getJSONObject(it));
                    if (isTimeWrong) {
                        parking.setTimeStamp(parking.getTimeStamp() + clockDiff);
                    }
                    String parking_id = parking.getParking_id();


                    // Ids already on the map are skipped, so their markers, selection and refresh
                    // chains stay as they are. Only new parkings inside the valuable circle are
                    // flagged for the slider.
                    if (!mParkings.containsKey(parking_id)) {
                        newParkings.put(parking_id, parking);
                        if (parking.isInValuableParkingsCircle()) {
                            parking.setInNavSlider(true);
                            valuableParkings.add(parking);
                        }
                    }

                    // During the first load, every parking in the reply, known or new, goes to the
                    // slider.
                    if (!mMovedToNearestParking) {
                        parking.setInNavSlider(true);
                        parkingsToShow.add(parking);
                    }

                }
            } catch (JSONException e) {
                // A malformed entry stops parsing there, and the parkings read before it are still
                // returned.
                e.printStackTrace();
            }
            ArrayList<Object> list = new ArrayList<>();
            list.add(newParkings);
            list.add(parkingsToShow);
            list.add(valuableParkings);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> listObj) {
            super.onPostExecute(listObj);

            Map<String, Parking> newParkings = (HashMap) listObj.get(0);
            ArrayList<Parking> parkingsToShow = (ArrayList<Parking>) listObj.get(1);
            ArrayList<Parking> valuableParkings = (ArrayList<Parking>) listObj.get(2);

            Utilities.print("response Pins to new pins " + newParkings.size());

            Parking closestPin = null;

            // Finds the new parking with the smallest distance. For distances 300, 120 and 450,
            // the closest pin ends as the 120 one, and only new parkings are compared.
            for (Map.Entry<String, Parking> entry : newParkings.entrySet()) {
                Parking p = entry.getValue();

                if (closestPin != null) {
                    if (closestPin.getDistance() > p.getDistance()) {
                        closestPin = p;
                    }
                } else {
                    closestPin = p;
                }

                LatLng latlng = new LatLng(p.getLatitude(), p.getLongitude());

                Bitmap iconResource = getPin(p);

                // The snippet is the parking id, which is how taps and info windows map back to
                // mParkings. The icon is anchored at its centre.
                MarkerOptions options = new MarkerOptions()
                        .position(latlng)
                        .snippet(entry.getKey())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconResource));

                Marker marker = mMap.addMarker(options);
                // New markers start faded as unselected, and they are registered with the wrapper
                // for its info window handling.
                marker.setAlpha(0.4f);
                mMapWrapper.addMarker(marker, options, iconResource);
                p.setMarker(marker);
                mParkings.put(entry.getKey(), p);

                // Starts the refresh chain that later redraws or removes this marker.
                schedulePinUpdateMessage(entry.getKey(), mParkings.get(entry.getKey()).getNextUpdateInterval());
            }

            // The first load selects the closest new pin. Later loads send new valuable parkings
            // to the slider and, if nothing is selected, move to the first of them; with none, a
            // null list is posted.
            if (!mMovedToNearestParking) {
                moveToNearestParking(closestPin, parkingsToShow);
            } else if (valuableParkings.size() > 0) {
                mEventBus.post(new NewSliderParkingEvent(valuableParkings));
                // An empty id also counts as no selection.
                if (mCurrentSelectedParking == null || mCurrentSelectedParking.equalsIgnoreCase("")) {
                    if (valuableParkings.size() > 0) {
                        Parking parking = valuableParkings.get(0);
                        mEventBus.post(new NavigateToCardEvent(parking.getParking_id()));
                        if (parking != null && parking.isInNavSlider()) {
                            mEventBus.post(new NavigateToParkingEvent(parking.getParking_id()));
                        }
                    }
                }
            } else {
                mEventBus.post(new NewSliderParkingEvent(null));
            }
            updateRefreshingState(false);
        }
    }

}
