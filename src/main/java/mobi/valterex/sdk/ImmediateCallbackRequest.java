/*
 * A request that does no network work: checking whether it is canceled clears the given cache,
 * posts the callback to the front of the main thread's queue, and answers true.
 */
package mobi.valterex.sdk;

import android.os.Handler;
import android.os.Looper;

public class ImmediateCallbackRequest extends Request<Object> {
    private final Cache queue;
    private final Runnable callback;

    public ImmediateCallbackRequest(Cache queue, Runnable callback) {
        super(0, null, null);
        this.queue = queue;
        this.callback = callback;
    }

    @Override
    public boolean isCanceled() {
        // Each check repeats both steps, so the callback is posted once per call.
        queue.clear();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(callback);
        }
        return true;
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    @Override
    protected void deliverResponse(Object response) {

    }
}
