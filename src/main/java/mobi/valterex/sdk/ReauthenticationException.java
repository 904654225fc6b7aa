/*
 * Request error that can carry an Intent. Only the Intent constructor sets it, and while it is set
 * getMessage returns a fixed credentials prompt instead of the superclass message.
 */
package mobi.valterex.sdk;

import android.content.Intent;

public class ReauthenticationException extends VolleyError {
    private Intent intent;

    public ReauthenticationException() {
        super();
    }

    public ReauthenticationException(Intent intent) {
        super();
        this.intent = intent;
    }

    public ReauthenticationException(NetworkResponse response) {
        super(response);
    }

    public ReauthenticationException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ReauthenticationException(String exceptionMessage, Exception reason) {
        super(exceptionMessage, reason);
    }

    /**
     * Returns null for every constructor except the Intent one.
     */
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getMessage() {
        if (intent != null) {
            return "User needs to (re)enter credentials.";
        }
        return super.getMessage();
    }

}
