/*
 * Retry policy that keeps a per-request timeout, which grows on each retry, and a cap on retries.
 * retry() either accepts another attempt or rethrows the error it was given.
 */
package mobi.valterex.sdk;

public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

    private int currentRetry;

    private int timeoutMs;

    private final int maxRetries;

    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULTIPLIER);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetry;
    }

    public float getBackoffMultiplier() {
        return backoffMultiplier;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        currentRetry++;
        // Int compound assignment with a float: the product is added and the sum is truncated back
        // to int. With multiplier 1 the timeout doubles, from 2500 to 5000 to 10000, and a
        // starting timeout of 0 stays 0.
        timeoutMs += (timeoutMs * backoffMultiplier);
        if (!hasAttemptsLeft()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise
     */
    protected boolean hasAttemptsLeft() {
        // Retry numbers 1 through maxRetries pass. With maxRetries 3 the fourth retry() call
        // throws, and with maxRetries -1 the first one does.
        return currentRetry <= maxRetries;
    }
}
