package mobi.valterex.sdk;

/**
 * Timeout of the next attempt, and whether another attempt follows a failure.
 */
public interface RetryPolicy {
    /**
     * Read before each attempt, so a value grown by retry() applies to the next one.
     */
    int getTimeoutMs();

    int getCurrentRetryCount();

    /**
     * Prepares the next attempt, or throws the error when no attempt is left.
     */
    void retry(VolleyError error) throws VolleyError;
}
