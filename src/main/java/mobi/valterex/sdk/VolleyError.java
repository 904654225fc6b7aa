package mobi.valterex.sdk;

/**
 * A failed request. networkResponse is set when the server answered with an HTTP error, and is null
 * when no answer came (timeout, no connection).
 */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    /**
     * Only this constructor sets networkResponse, so only errors built from an answer stop the
     * queue's retries.
     */
    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public VolleyError(String exceptionMessage, Exception reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }
}
