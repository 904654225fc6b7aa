/*
 * Robolectric tests of the trip progress screen opened from the home drawer. They seed trips into
 * the shared TripRecorderSettings store and open the screen through
 * TripRecorderSettingsTest.openFromDrawer. They then check the rendered rows, the Wi-Fi-only
 * switch and the upload services started when the screen is torn down. The second test runs an
 * upload through ValteRexService until the reward notification appears, then submits the reward
 * form and reads the bodies the StandIn server received. The store instance persists across opens,
 * so whatever is set before an open is what the screen shows.
 */
package com.aldedor.valterex.triprecorder.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.aldedor.valterex.R;
import com.aldedor.valterex.ValteRexService;
import com.aldedor.valterex.events.TripSubmissionEvent;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UserDetails;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.TripRecorderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TripRecorderProgressTest {

    /**
     * Builds a trip that ended minutesAgo minutes before now. For example, 200 gives a vacated
     * time 12,000,000 ms in the past. Duration is in seconds: 25 * 60 = 1500, which the list shows
     * as "+25" minutes.
     */
    private static RecordedTrip trip(long minutesAgo, RecordedTrip.VEHICLE_TYPE type) {
        RecordedTrip trip = new RecordedTrip();
        trip.vacatedTimeStamp = System.currentTimeMillis() - minutesAgo * 60000;
        trip.duration = 25 * 60;
        trip.vehicle_type = type;
        trip.isSTMPOnly = true;
        return trip;
    }

    /**
     * Reads back the resource id the row's drawable was created from, through the Robolectric
     * drawable shadow, so icons can be compared with R.drawable ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each getNextStartedService call removes an intent from the shadow's queue, so one call here
     * drains every start so far. Only upload intents add their serialized trip to the result.
     */
    private static List<RecordedTrip> uploadsStarted(Application app) {
        List<RecordedTrip> trips = new ArrayList<>();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.aldedor.valterex.ACTION_UPLOAD_TRIP_DATA_ON_S3".equals(sent.getAction())) {
                trips.add((RecordedTrip) sent.getSerializableExtra("com.aldedor.valterex.EXTRA_RECORDED_TRIP"));
            }
        }
        return trips;
    }

    @Test
    public void listsTripsAndSubmitsPendingOnesOnLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        TripRecorderSettings store = TripRecorderSettings.getInstance(app);
        // Wi-Fi-only upload starts switched on, so the first teardown below is expected to send
        // nothing.
        store.setOnlyOnWifiUpload(true);
        RecordedTrip uploaded = trip(300, RecordedTrip.VEHICLE_TYPE.CAR);
        // addNewTrip's return value is what markTripUploaded takes, so of the three seeded trips
        // only the car is uploaded.
        store.markTripUploaded(store.addNewTrip(uploaded));
        RecordedTrip pending = trip(200, RecordedTrip.VEHICLE_TYPE.BUS);
        store.addNewTrip(pending);
        store.addNewTrip(trip(100, RecordedTrip.VEHICLE_TYPE.NOT_MENTIONED));

        ActivityController<? extends Activity> progress = TripRecorderSettingsTest.openFromDrawer(0);
        Activity screen = progress.get();
        assertEquals(String.format(app.getString(R.string.TRIPS_RECORDED), store.getTripsCount()),
                text(screen.getWindow().getDecorView(), R.id.tv_trips_recorded));
        ListView list = screen.findViewById(R.id.lv_recorded_trips);
        shadowOf(list).populateItems();
        // Rows are expected newest first: the 100-minute-old unnamed trip, then the 200-minute
        // bus, then the 300-minute car.
        View unnamed = list.getChildAt(0), bus = list.getChildAt(1), car = list.getChildAt(2);
        assertEquals(new SimpleDateFormat(app.getString(R.string.TRIP_DATE_TIME_FORMAT)).format(pending.vacatedTimeStamp),
                text(bus, R.id.tv_vacated_time));
        assertEquals("+25 " + app.getString(R.string.MINS_TRIP_SHORT), text(bus, R.id.tv_duration));
        assertEquals(R.drawable.bus, icon(bus, R.id.iv_vehicle_type));
        assertEquals(app.getString(R.string.UPLOAD_PENDING), text(bus, R.id.tv_uploaded_time));
        assertEquals(R.drawable.warning, icon(bus, R.id.iv_upload));
        // A trip with NOT_MENTIONED as its vehicle type is expected to show the how_to icon.
        assertEquals(R.drawable.how_to, icon(unnamed, R.id.iv_vehicle_type));
        assertEquals(R.drawable.car, icon(car, R.id.iv_vehicle_type));
        assertTrue(text(car, R.id.tv_uploaded_time).startsWith(app.getString(R.string.UPLOADED)));
        assertEquals(R.drawable.upload_completed, icon(car, R.id.iv_upload));

        // A trip added after the screen is built is expected in the list only once a
        // TripSubmissionEvent is posted on the default EventBus. The count then grows by exactly
        // one.
        int shown = list.getAdapter().getCount();
        store.addNewTrip(trip(50, RecordedTrip.VEHICLE_TYPE.TRAM));
        EventBus.getDefault().post(new TripSubmissionEvent(0));
        assertEquals(shown + 1, list.getAdapter().getCount());

        // Drains the services started during setup, so the check after teardown sees only the
        // starts caused by leaving the screen.
        uploadsStarted(app);
        progress.pause().stop().destroy();   // Wi-Fi only and no Wi-Fi: nothing is sent
        assertTrue(uploadsStarted(app).isEmpty());

        // Reopening reads the stored flag into the checkbox, and clicking the checkbox writes
        // false back to the store.
        progress = TripRecorderSettingsTest.openFromDrawer(0);
        CheckBox wifiOnly = progress.get().findViewById(R.id.wifi_switch);
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertFalse(store.isUploadOnWifiOnly());
        progress.pause().stop().destroy();
        // With Wi-Fi-only off, teardown starts uploads. Every trip sent must have a named vehicle
        // type and not yet be uploaded, and the pending bus, matched by preferencesId, must be
        // among them.
        boolean busSent = false;
        for (RecordedTrip sent : uploadsStarted(app)) {
            assertTrue(sent.vehicle_type != RecordedTrip.VEHICLE_TYPE.NOT_MENTIONED && !sent.isUploaded);
            busSent |= sent.preferencesId == pending.preferencesId;
        }
        assertTrue(busSent);
    }

    @Test
    public void twentiethUploadOpensTheRewardForm() throws Exception {
        // The server is obtained before any request is triggered. The same instance is read later
        // for the subscribe bodies.
        StandIn.server();
        final Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setDevice("hammerhead");
        TripRecorderSettings store = TripRecorderSettings.getInstance(app);
        // Tops up uploaded trips to 19 whatever earlier tests left behind, so the next upload is
        // the twentieth. The loop adds nothing if 19 or more already exist.
        while (store.getUploadedTripsCount() < 19) {
            store.markTripUploaded(store.addNewTrip(trip(300, RecordedTrip.VEHICLE_TYPE.CAR)));
        }
        RecordedTrip twentieth = trip(100, RecordedTrip.VEHICLE_TYPE.BUS);
        store.addNewTrip(twentieth);
        // submitTripData only starts a service intent. The test runs ValteRexService on that
        // intent synchronously, after which the store flags the reward form. A REWARD notification
        // must also exist whose content intent targets RewardActivity.
        TripRecorderUtils.submitTripData(app, twentieth);
        Robolectric.buildIntentService(ValteRexService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertTrue(store.doFillRewardForm());
        Notification reward = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationStore.REWARD);
        assertEquals(RewardActivity.class.getName(), shadowOf(reward.contentIntent).getSavedIntent().getComponent().getClassName());
        // Saved user details pre-fill the form, which the first-name check below relies on.
        UserDetails.saveAll(app, "", "Ada", "Lovelace", "1 Reward St", "", "Leipzig", "Saxony", "04109", "Germany");

        Activity progress = TripRecorderSettingsTest.openFromDrawer(0).get();
        // The reward item is expected visible in the toolbar menu once the flag is set. Invoking
        // it records a started activity that start() then builds.
        Menu menu = ((Toolbar) progress.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_reward).isVisible());
        menu.performIdentifierAction(R.id.action_reward, 0);
        ActivityController<? extends Activity> form = TripRecorderSettingsTest.start(shadowOf(progress).getNextStartedActivity());
        EditText email = form.get().findViewById(R.id.et_reward_email);
        assertEquals("Ada", ((EditText) form.get().findViewById(R.id.et_reward_f_name)).getText().toString());
        ViewGroup fields = (ViewGroup) email.getParent();
        // The submit button is found as the last child of the layout holding the e-mail field.
        View submit = fields.getChildAt(fields.getChildCount() - 1);

        // An empty address and a malformed address each set a different error string on the field.
        submit.performClick();
        assertEquals(app.getString(R.string.REWARD_EMAIL_ERROR_NOT_PRESENT_LABEL), email.getError().toString());
        email.setText("ada@reward");
        submit.performClick();
        assertEquals(app.getString(R.string.REWARD_EMAIL_ERROR_INCORRECT_LABEL), email.getError().toString());
        email.setText("ada.reward@trips.example");
        submit.performClick();
        // A successful submit clears the reward flag off the test thread, so the test polls for
        // that. The subscribe body must then hold both the e-mail and the city from the saved
        // details.
        StandIn.await(() -> !TripRecorderSettings.getInstance(app).doFillRewardForm());
        assertTrue(StandIn.server().received("/2.0/lists/subscribe").stream()
                .anyMatch(body -> body.contains("ada.reward@trips.example") && body.contains("Leipzig")));
        assertEquals(app.getString(R.string.REWARD_POST_SUCCESS_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The flag is set back so a second submit goes through. After the refusal dialog the flag
        // must still be set.
        TripRecorderSettings.getInstance(app).setFillRewardForm(true);
        submit.performClick();   // the list refuses an e-mail it already holds
        StandIn.await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .contains("already subscribed"));
        assertTrue(TripRecorderSettings.getInstance(app).doFillRewardForm());

        ((EditText) form.get().findViewById(R.id.et_reward_address_zip)).setText("04103");
        // Pausing the form is what saves the edited zip into UserDetails.
        form.pause();
        assertEquals("04103", UserDetails.getInstance(app).getString(UserDetails.PREF_USER_DETAIL_ZIP));
    }
}
