/*
 * Builds and posts the app's status-bar notifications: update available, parking search detected,
 * trip completed, opt in/out and the reward form. Most builder methods store their context and the
 * built notification in static fields, then call showNotification, which posts that shared
 * notification with the given constant as its id. Because of that hand-off, each build must be
 * followed by its showNotification call before another build starts. vehicleInputNotification and
 * removeRewardNotification work only from their own context argument. Posting again under the same
 * id replaces the earlier notification.
 */
package com.aldedor.valterex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.aldedor.valterex.ValteRexService;
import com.aldedor.valterex.R;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.login.LoginActivity;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.VehicleTypeActivity;
import com.aldedor.valterex.triprecorder.views.RewardActivity;

public class NotificationStore {

    /**
     * These constants serve as notification ids, so removal must cancel with the same value used
     * to post.
     */
    public final static int NOTIFICATION_UPDATE_AVAILABLE = 10;
    public final static int LOOKING_FOR_PARKING = 12;
    public static final int REQ_OPT_IN_OUT = 14;
    public final static int OPT_IN_OUT = 14;
    public static final int REWARD = 15;
    public static final int NOTIFICATION_VEHICLE_INPUT = 13;
    /**
     * Set by every builder method except vehicleInputNotification; showNotification and
     * removeUpdateAvailable read it, so one of those builders must have run first.
     */
    private static Context mContext;
    /**
     * The last notification built; showNotification posts this one whatever type id it is given.
     */
    private static Notification mNotification;
    private static final Uri mAlarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    public static void showNotification(int notificationType) {
        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification from the bar when the user taps it.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationType, mNotification);
    }

    public static void updateAvailable(Context context, String title, String text, String url) {
        mContext = context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        // With a null url no content intent is set, and only the two action buttons carry intents.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        Intent intent = new Intent(context, ValteRexService.class);
        // The service tells the two buttons apart by this action string.
        intent.setAction("DISMISS");
        // Request codes 1 and 2 keep the dismiss and remind-later PendingIntents separate.
        // FLAG_CANCEL_CURRENT cancels any earlier matching one, so buttons on an older copy of
        // this notification stop firing.
        PendingIntent dismissPendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Intent remindLater = new Intent(context, ValteRexService.class);
        remindLater.setAction("REMIND_LATER");
        PendingIntent remindLaterPendingIntent = PendingIntent.getService(context, 2, remindLater,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(title)
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setSound(mAlarmSound)
                .addAction(R.drawable.ic_no, context.getString(R.string.DISMISS), dismissPendingIntent)
                .addAction(R.drawable.ic_remind_later, context.getString(R.string.REMIND_LATER), remindLaterPendingIntent);
        mNotification = builder.build();
        showNotification(NOTIFICATION_UPDATE_AVAILABLE);
    }

    public static void removeUpdateAvailable() {
        // Relies on the context stored by an earlier builder call; cancels with the same id
        // updateAvailable posted under.
        final NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(NOTIFICATION_UPDATE_AVAILABLE);
    }

    public static void parkingDetectedNotification(Context context) {
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mContext = context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(context.getString(R.string.PARKING_SEARCH_DETECTED_NOTIFICATION_TITLE))
                .setTicker(context.getString(R.string.PARKING_SEARCH_DETECTED_NOTIFICATION))
                .setContentText(context.getString(R.string.PARKING_SEARCH_DETECTED_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mNotification = builder.build();
        showNotification(LOOKING_FOR_PARKING);
    }

    public static void vehicleInputNotification(Context context, RecordedTrip recordedTrip) {
        Intent intent = new Intent(context, VehicleTypeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The recorded trip travels to VehicleTypeActivity as this extra.
        intent.putExtra("EXTRA_RECORDED_TRIP", recordedTrip);
        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for request code 2 but swaps in the
        // new extras, so tapping opens the most recently passed trip. This is an activity
        // PendingIntent, so it does not match the remind-later service one that also uses code 2.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.TRIP_COMPLETED_MSG_TITLE))
                        .setContentText(context.getString(R.string.TRIP_COMPLETED_MSG_BODY))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted directly rather than through showNotification, so the shared static fields stay
        // untouched.
        notificationManager.notify(NOTIFICATION_VEHICLE_INPUT, notification);
    }

    public static void optInOutNotification(Context context, boolean isIncentivized) {
        // Incentivized devices get one title and text pair, all others the non-incentivized pair.
        int titleId = isIncentivized ? R.string.OPT_IN_OUT_TITLE : R.string.OPT_IN_OUT_NON_INCENTIVIZE_TITLE;
        int notificationTextId = isIncentivized ? R.string.OPT_IN_OUT_NOTIFICATION_DESC : R.string.OPT_IN_OUT_NON_INCENTIVIZE_MSG;
        String title = context.getString(titleId);
        String text = context.getString(notificationTextId);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task, so LoginActivity starts fresh and
        // runs the splash and routing again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, OPT_IN_OUT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mContext = context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(title)
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mNotification = builder.build();
        showNotification(OPT_IN_OUT);
    }

    public static void rewardFormNotification(Context context) {
        mContext = context;
        int transportMeansCount = TripRecorderSettings.getInstance(context).getTransportMeansCount();

        String title = context.getString(R.string.REWARD_INFO_TEXT_1);
        // The resource string needs a format specifier matching the int count, e.g. "%d", or
        // String.format fails.
        String text = String.format(context.getString(R.string.REWARD_INFO_TEXT_2), transportMeansCount);
        Intent intent = new Intent(context, RewardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds RewardActivity's declared parent activities beneath it, so Back from the reward
        // screen leads to them.
        stackBuilder.addNextIntentWithParentStack(intent);

        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        mContext = context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(title)
                .setTicker(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mNotification = builder.build();
        showNotification(REWARD);
    }

    public static void removeRewardNotification(Context context) {
        // Uses the passed context, so it works even when no builder method has run.
        final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(REWARD);
    }
}
