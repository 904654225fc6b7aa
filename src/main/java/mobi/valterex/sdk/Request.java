package mobi.valterex.sdk;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request: method (0 GET, 1 POST), url, headers, body and retry policy. The queue runs it
 * on a worker thread, parses the answer there and delivers the result on the main thread.
 */
public abstract class Request<T> {
    /**
     * The queue ranks a later constant higher, so IMMEDIATE runs before NORMAL.
     */
    public enum Priority {
        NORMAL, IMMEDIATE
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    /**
     * Each request gets its own policy because the retry count is never reset. A policy passed to
     * setRetryPolicy should not be shared between requests.
     */
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    /** Order of arrival in the queue, so requests of equal priority run first come first served. */
    int sequence;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() throws ReauthenticationException {
        return Collections.emptyMap();
    }

    /** The raw body, or null for none. */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/octet-stream";
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public boolean isCanceled() {
        // The queue checks this only when it takes the request. Subclasses override it to have a
        // request skipped.
        return false;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /** Runs on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Runs on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Runs on the main thread. */
    protected void deliverError(VolleyError error) {
        // With no error listener the error is dropped.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
