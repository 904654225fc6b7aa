// Stand-in for the Android support library (support-v4) NotificationCompat: its Builder hands on to
// the platform android.app.Notification.Builder, on a default channel (API 26+ shows no notification
// without one).
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    static final String CHANNEL_ID = "default";

    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }

        @Override Notification.Style platformStyle() {
            return mStyle;
        }
    }

    public static class Builder {
        private final Notification.Builder mBuilder;

        /**
         * Unlike the support library's Builder, which leaves channels to the app, this one creates
         * the channel with id "default" whenever the system has none and builds on it; its calls
         * need API 26, where the support Builder also runs on older releases.
         */
        public Builder(Context context) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            mBuilder = new Notification.Builder(context, CHANNEL_ID);
        }

        public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
        public Builder setTicker(CharSequence tickerText) { mBuilder.setTicker(tickerText); return this; }
        public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }
        public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { mBuilder.setLargeIcon(icon); return this; }
        public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
        public Builder setSound(Uri sound) { mBuilder.setSound(sound); return this; }
        public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
        public Builder setStyle(Style style) { mBuilder.setStyle(style.platformStyle()); return this; }
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
