// Stand-in for the Android support library (appcompat-v7) AlertDialog: its Builder hands on to the
// platform android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setMessage(int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        /**
         * create() returns the platform android.app.AlertDialog in this stub, whereas appcompat's
         * Builder returns its own AlertDialog.
         */
        public android.app.AlertDialog create() {
            return mBuilder.create();
        }
    }
}
