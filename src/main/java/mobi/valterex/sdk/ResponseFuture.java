package mobi.valterex.sdk;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Listener pair whose get() blocks its caller until the answer or the error is delivered. The
 * delivery comes on the main thread, so get() must not be called there.
 */
public class ResponseFuture implements Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * done is never reset, so one future serves one request.
     */
    private boolean done;
    private JSONObject result;
    private VolleyError error;

    public static ResponseFuture create() {
        return new ResponseFuture();
    }

    @Override
    public synchronized void onResponse(JSONObject response) {
        result = response;
        done = true;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        this.error = error;
        done = true;
        notifyAll();
    }

    /**
     * Throws an ExecutionException whose cause is the VolleyError when the request failed.
     */
    public synchronized JSONObject get() throws InterruptedException, ExecutionException {
        // Waits in a loop because wait() can return before done is set. done is set under the same
        // lock before notifyAll.
        while (!done) {
            wait();
        }
        // An error wins over a result if both callbacks ran.
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
