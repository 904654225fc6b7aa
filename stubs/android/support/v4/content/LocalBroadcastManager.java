// Stand-in for the Android support library (support-v4) LocalBroadcastManager: in-process broadcasts,
// matched against each receiver's IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> mReceivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) sInstance = new LocalBroadcastManager(context.getApplicationContext());
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.remove(receiver);
        }
    }

    /** Returns whether any receiver matched; those still registered at delivery time get it. */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> e : mReceivers.entrySet()) {
                for (IntentFilter filter : e.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        targets.add(e.getKey());
                        // Stops at the receiver's first matching filter, so it gets each broadcast
                        // once; the support library keeps a record for each registration, so a
                        // receiver registered twice with matching filters receives it twice.
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) return false;
        mMainHandler.post(new Runnable() {
            @Override public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (mReceivers) {
                        registered = mReceivers.containsKey(receiver);
                    }
                    if (registered) receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
