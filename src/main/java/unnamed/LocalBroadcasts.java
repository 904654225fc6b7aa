/*
 * Sends intents through LocalBroadcastManager, so the SDK's start and stop actions reach only
 * receivers registered in this app's process.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends broadcasts through the LocalBroadcastManager, so they stay within the app.
 */
public class LocalBroadcasts {

    public static final String ACTION_START_STMP = "mobi.valterex.sdk.LBA_START_STMP";

    public static final String EXTRA_START_STMP_EVENT = "mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT";

    public static final String ACTION_STOP_STMP = "mobi.valterex.sdk.LBA_STOP_STMP";

    private static final String ACTION_PREFIX = "mobi.valterex.sdk.";


    /**
     * The intent carries only the action and no extras, so use send for intents that need
     * EXTRA_START_STMP_EVENT.
     */
    public static void sendAction(Context context, String action) {
        Intent intent = new Intent(action);

        send(context, intent);
    }

    public static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
