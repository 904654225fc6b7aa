/*
 * Logs device broadcasts to CSV trip logs while a drive is in progress, after first passing each
 * intent and its receive time to the session tracker. A phone-state broadcast is not logged
 * directly. Instead, the first one this receiver object sees subscribes a call-state listener with
 * the TelephonyManager. Later call-state changes arrive on that listener, which writes them to two
 * CSV logs only while driving. The receiver keeps the last context and intent in fields, and the
 * listener uses that context.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.ValterexController;

import unnamed.CsvLogger;
import unnamed.DateFormatter;

public class UsagePatternReceiver extends BroadcastReceiver {

    private Intent intent;
    private Context context;
    private PhoneStateListener phoneListener;

    /**
     * Maps the three TelephonyManager call states to labels, and any other value leaves the label
     * empty. OFFHOOK is logged as "Dialing", although the platform also reports it for an answered
     * incoming call.
     */
    private final PhoneStateListener callStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            String callStatus = "";

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callStatus = "Idle";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callStatus = "Dialing";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callStatus = "Ringing";
                    break;
            }

            try {
                // Uses the context saved by the last onReceive call, so the listener depends on
                // onReceive having run first.
                if (ValterexController.isDriving(context)) {
                    CsvLogger.appendRow(CsvLogger.TYPE_COMMON, "PhoneCall,Status," + callStatus);
                    // Writes the label to the common log and the raw numeric state to the
                    // device-events log; for example, RINGING gives "PhoneCall,Status,Ringing" and
                    // "PhoneCall,State:1".
                    CsvLogger.appendRow(CsvLogger.TYPE_DEVICE_EVENTS, "PhoneCall,State:" + state);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

	@Override
	public void onReceive(Context context, Intent intent) {
        // send event to trip log
        this.context = context;
        // Stored so the call-state listener, which has no context of its own, can use it.
        this.intent = intent;
        DateFormatter.logTagged("UsagePattern", intent.getAction());
        // save event timestamp for feature keep alive
        try {
            // Wrapped in its own try so that a failure in the session tracker still lets the
            // logging below run.
            ValteRexCallbacks.getInstance().getSessionTracker().handleIntent(context, intent, System.currentTimeMillis());
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // We listen to two specific PHONE_STATE changes:
                // RINGING when a phone call is coming in
                // OFFHOOK when a call is outgoing
                if (phoneListener == null) {
                    // The null check stops callStateListener from being subscribed again on later
                    // phone-state broadcasts to this same receiver object.
                    phoneListener = new PhoneStateListener();
                    TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                // if drving then log
                if (ValterexController.isDriving(context)) {
                    // Every non-phone action reaching this receiver is logged, but only while
                    // driving.
                    CsvLogger.logBroadcast(context, intent);
                }
            }

        } catch (IOException e) { e.printStackTrace(); }
	}
}
