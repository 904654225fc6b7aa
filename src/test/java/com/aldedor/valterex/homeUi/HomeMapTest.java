/*
 * Robolectric tests of the home map screen: pins, slider cards and the route line for nearby
 * spots, and the info-window navigation button. Also covered are address search, refetching after
 * a pan, the my-location button, the offline dialog and the drawer items. Spots are created by
 * POSTing vacated events to the test server. HomeActivity is then launched with location
 * permissions granted and, when lat is non-zero, a simulated GPS fix. startHome must set lat and
 * lng before calling launch, which reads them. Tests that call launch directly leave both at 0 and
 * get no fix.
 */
package com.aldedor.valterex.homeUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.WebViewActivity;
import com.aldedor.valterex.common.cwac.ParkingDescriptor;
import com.aldedor.valterex.model.Parking;
import com.aldedor.valterex.triprecorder.views.ProgressActivity;
import com.aldedor.valterex.triprecorder.views.TripRecorderSettingsActivity;
import com.aldedor.valterex.ui.DebugActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private GoogleMap map;
    /**
     * Home position for the current test; 0 in lat means no simulated fix.
     */
    private double lat, lng;

    /** Posts a vacated spot as the SDK does. */
    private static void vacate(double lat, double lng) throws Exception {
        // The path is appended directly to the valterex.server property, so that value must end
        // with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("valterex.server")
                + "v3/parkings/vacated").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // The JSON is built by concatenation, and each coordinate is written as a quoted
            // string from Double's toString.
            out.write(("{\"parking\":{\"event\":\"vacated\",\"parking_latitude\":\"" + lat
                    + "\",\"parking_longitude\":\"" + lng + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks for the reply; any status other than 200
        // fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** Starts Home as launched, connected or not, at (lat, lng). */
    private void launch(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the app's requests carry a known device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "home-test");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (!connected) {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setDefaultNetworkActive(false);
        }
        // A latitude of exactly 0 is the signal for "no fix", so a home on the equator would get
        // no location.
        if (lat != 0) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            // The fix is simulated before the activity is built.
            shadowOf(lm).simulateLocation(location);
        }
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        map = ((MapHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Home at (lat, lng) with spots 300 m east and 100 m north, after the first load settles. */
    private void startHome(double lat, double lng) throws Exception {
        // These are set first because launch reads them.
        this.lat = lat;
        this.lng = lng;
        // Called for its side effect before any POST is sent.
        StandIn.server();
        // 0.004° of longitude at 48° north is about 0.004 × 111 km × cos 48° ≈ 298 m. 0.0009° of
        // latitude is about 100 m.
        vacate(lat, lng + 0.004);
        vacate(lat + 0.0009, lng);
        launch(true);
        // The first load counts as settled once the pager has pages and a route has been drawn.
        StandIn.await(() -> pager() != null && pager().getChildCount() > 0 && polyline() != null);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private ParkingSliderNavigationFragment slider() {
        return (ParkingSliderNavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Reads the spot behind a pager entry. The cast assumes the entry at that position holds a
     * ParkingDescriptor; the tests use positions from 1 on.
     */
    private Parking card(int position) {
        return ((ParkingDescriptor) ((ParkingSliderNavigationFragment.SliderPagerAdapter) pager().getAdapter())
                .entries.get(position).getDescriptor()).getParking();
    }

    private Marker marker(Parking parking) {
        // A pin is matched by its snippet equalling the parking id; returns null if no pin
        // matches.
        for (Marker m : map.getMarkers()) if (m.getSnippet().equals(parking.getParking_id())) return m;
        return null;
    }

    /**
     * The route's end is the last point of the most recently added polyline, or null when none has
     * been drawn.
     */
    private LatLng polyline() {
        List<Polyline> lines = map.getPolylines();
        if (lines.isEmpty()) return null;
        List<LatLng> points = lines.get(lines.size() - 1).getPoints();
        return points.get(points.size() - 1);
    }

    private static boolean near(LatLng a, double lat, double lng) {
        // 1e-4 degrees is roughly 11 m of latitude.
        return a != null && Math.abs(a.latitude - lat) < 1e-4 && Math.abs(a.longitude - lng) < 1e-4;
    }

    private void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP 50 ms later at the same point reads as a tap. Idling runs the click
        // handlers the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SearchView openSearch() {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private void pan(LatLng target) {
        // Zoom 15 with no tilt or bearing. moveCamera jumps there without animating.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, 15f, 0, 0)));
    }

    /** Fragments stay on the process-wide EventBus until their activity goes. */
    @After
    public void finish() {
        // The null check covers tests that already destroyed the screen themselves and cleared
        // controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void showsNearbySpotsAsPinsAndCardsNearestFirst() throws Exception {
        startHome(48.2050, 16.3700);
        // After the first load, positions 1 and 2 hold the nearest spot and the next one.
        Parking first = card(1), second = card(2);
        // Each card fragment is tagged with its parking id.
        View card = slider().getChildFragmentManager().findFragmentByTag(first.getParking_id()).getView();
        assertEquals("Stephansplatz", ((TextView) card.findViewById(R.id.parking_street)).getText().toString());
        assertEquals(lat + 0.0009, first.getLatitude(), 1e-9);
        assertEquals(lng + 0.004, second.getLongitude(), 1e-9);
        // The spot 100 m north is nearer than the one 300 m east, so it comes first.
        assertTrue(first.getDistance() < second.getDistance());
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(marker(first));
        assertNotNull(marker(second));
        // The selected spot's pin is drawn at alpha 1.0 and the others at 0.4.
        assertEquals(1.0f, marker(first).getAlpha(), 0);
        assertEquals(0.4f, marker(second).getAlpha(), 0);
        assertTrue(near(polyline(), first.getLatitude(), first.getLongitude()));

        // A later first load, as after a rotation, puts a new slider in place that shows its own cards.
        ParkingSliderNavigationFragment old = slider();
        // Calls the first-load callback again with a fresh mutable copy of the list.
        activity.onGetNearestParkingSpotsFirstTime(new ArrayList<>(List.of(first, second)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The reference check shows the slider fragment was replaced, not reused.
        assertTrue(slider() != old && pager().getChildCount() > 0);
    }

    @Test
    public void cardSelectsPinAndRouteAndPinSelectsCard() throws Exception {
        startHome(48.2000, 11.5000);
        Parking first = card(1), second = card(2);
        pager().setCurrentItem(2);
        // Idling two seconds runs delayed main-thread work after the page change. The await then
        // covers the route request going over the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.await(() -> near(polyline(), second.getLatitude(), second.getLongitude()));
        assertEquals(1.0f, marker(second).getAlpha(), 0);
        assertEquals(0.4f, marker(first).getAlpha(), 0);

        map.performMarkerClick(marker(first));
        // A pin click selects its card at once, while the route follows only after idling and the
        // network reply.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1.0f, marker(first).getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.await(() -> near(polyline(), first.getLatitude(), first.getLongitude()));
    }

    @Test
    public void infoWindowRouteButtonStartsNavigation() throws Exception {
        startHome(48.3000, 11.5000);
        Parking first = card(1);
        // Taps are sent to the map fragment's view, so its own touch handling decides what each
        // tap hits.
        View wrapper = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        RectF pin = marker(first).getScreenBounds(map.getProjection());
        // Tapping the pin's centre opens its info window.
        tap(wrapper, pin.centerX(), pin.centerY());
        View window = map.getInfoWindowView();
        assertNotNull(window);
        View button = window.findViewById(R.id.btn_route);
        // The map draws the window centred above its pin.
        pin = marker(first).getScreenBounds(map.getProjection());
        // x is the window's left edge (pin centre minus half the window width) plus the button's
        // centre. y is the window's top (pin top minus window height) plus the button's centre.
        tap(wrapper, pin.centerX() - window.getWidth() / 2f + button.getLeft() + button.getWidth() / 2f,
                pin.top - window.getHeight() + button.getTop() + button.getHeight() / 2f);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=" + first.getLatitude() + "," + first.getLongitude(),
                intent.getDataString());
    }

    @Test
    public void searchMovesMapToAddressOrSaysNoneFound() throws Exception {
        startHome(48.4000, 11.5000);
        SearchView search = openSearch();
        // true submits the query, not just setting the text.
        search.setQuery("Potsdamer Platz Berlin Straße", true);
        StandIn.await(() -> near(map.getCameraPosition().target, 52.50965, 13.37600));

        search.setQuery("Nowhere Street", true);
        // An address with no match must show the search-failed message as a toast.
        StandIn.await(() -> activity.getString(R.string.ADDRESS_SEARCH_FAILED_MSG).equals(ShadowToast.getTextOfLatestToast()));

        // A reply that comes after the user left the screen is dropped.
        search.setQuery("Nowhere Lane", true);
        // The screen is destroyed here and controller cleared so @After does not destroy it a
        // second time.
        finish();
        controller = null;
        // About 500 ms of idling lets the late reply arrive after destruction; the test passes if
        // nothing throws.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void panningFarRefetchesParkings() throws Exception {
        startHome(48.5000, 11.5000);
        // A third spot 0.008° north, about 890 m away, is posted after the first load, so only a
        // refetch can show it.
        vacate(lat + 0.008, lng);
        View progress = activity.findViewById(R.id.progress_bar);
        // Waits for the progress bar to hide, so the first load is over before panning.
        StandIn.await(() -> progress.getVisibility() == View.GONE);
        LatLng target = map.getCameraPosition().target;
        // A pan of 0.004° in each direction must not start a fetch, so the progress bar stays
        // hidden.
        pan(new LatLng(target.latitude + 0.004, target.longitude - 0.004));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        // Panning onto the new spot must start a fetch, shown by the progress bar appearing.
        pan(new LatLng(lat + 0.008, lng));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        StandIn.await(() -> map.getMarkers().stream().anyMatch(m -> near(m.getPosition(), lat + 0.008, lng)));
        // Within 1500 m, so it also gets a card, before the right corner.
        int last = pager().getAdapter().getCount() - 1;
        // The new spot is expected in the entry just before the adapter's last one.
        assertEquals(lat + 0.008, card(last - 1).getLatitude(), 1e-9);
    }

    @Test
    public void myLocationButtonRecentres() throws Exception {
        startHome(48.6000, 11.5000);
        // 0.1° north is about 11 km from the fix. my_location must bring the camera back to the
        // simulated position.
        pan(new LatLng(lat + 0.1, lng));
        activity.findViewById(R.id.my_location).performClick();
        assertTrue(near(map.getCameraPosition().target, lat, lng));
    }

    @Test
    public void noConnectionShowsNoInternetDialog() {
        // Offline and with lat still 0, so there is no fix.
        launch(false);
        // The first dialog shown is expected to be the no-internet alert.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.INTERNET_ALERT_TITLE), shadowOf(dialog).getTitle().toString());
        // A search while offline must show the same no-internet title as a toast instead of
        // looking the address up.
        openSearch().setQuery("Marienplatz", true);
        assertEquals(activity.getString(R.string.INTERNET_ALERT_TITLE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        launch(true);
        ListView list = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView();
        // Each of the five drawer items is clicked in turn. Its started activity is taken from the
        // shadow's queue right after the click.
        Intent[] started = new Intent[5];
        for (int i = 0; i < 5; i++) {
            // A fresh item view from the adapter is passed, with the position also used as the id.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            started[i] = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ProgressActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(TripRecorderSettingsActivity.class.getName(), started[1].getComponent().getClassName());
        // Item 2 wraps an ACTION_SEND intent in EXTRA_INTENT instead of sending it directly.
        Intent email = started[2].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(WebViewActivity.class.getName(), started[3].getComponent().getClassName());
        assertEquals(activity.getString(R.string.HOW_IT_WORKS_WEB_URL), started[3].getStringExtra("EXTRA_URL"));
        assertEquals(DebugActivity.class.getName(), started[4].getComponent().getClassName());
    }
}
