package mobi.valterex.sdk.detection.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import mobi.valterex.sdk.StateMachine;
import mobi.valterex.sdk.ValteRexCallbacks;

import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;

/**
 * One location request: fixes from the GPS and network providers go to the state machine, on the
 * main thread, until finish() or the two-minute timeout ends it.
 */
public class LocationSession implements LocationListener {
    private final Context context;
    private final String reason;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean searchReported = false;

    LocationSession(Context context, String reason) {
        this.context = context;
        this.reason = reason;
    }

    void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Zero time and zero distance ask for every fix. Fixes arrive on the main thread.
                // A provider that throws is logged, and the other still runs.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (Exception e) {
                ParkingLogger.logException(e);
            }
        }
        // The timeout also goes through finish(), so a starting-point session enters the current
        // state even without an accurate fix.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, ParkingAlarmScheduler.TWO_MINUTE_DELAY);
    }

    /**
     * Ends the request on an accurate fix or the timeout. Once the trip's starting point is known,
     * the state machine enters its current state.
     */
    public void finish() {
        // end() runs first, so the state is entered only by the call that actually ended the
        // session. A later timeout or a second finish does nothing.
        if (end() && reason.equals("STARTING_POINT")) {
            StateMachine.getInstance().enterCurrentState(context);
        }
    }

    /** Ends the request quietly; false if it had already ended. */
    boolean end() {
        // This also drops anything the state machine posted on this handler, since the handler is
        // passed to it.
        handler.removeCallbacksAndMessages(null);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        return ValterexLocationManager.onFinished(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix, accurate or not, becomes the last location.
        ValterexLocationManager.lastLocation = location;
        ParkingLogger.logLocation(location);
        // The first fix of a search is where the user was found looking for a spot.
        if (reason.equals("SEARCH") && !searchReported) {
            searchReported = true;
            ValteRexCallbacks.getInstance().onLookingForParking(context, location);
        }
        StateMachine.getInstance().onLocationUpdate(context, this, location, handler, reason);
    }
}
