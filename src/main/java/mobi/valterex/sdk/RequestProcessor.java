package mobi.valterex.sdk;

/**
 * An interface for performing requests.
 */
public interface RequestProcessor {
    /**
     * Performs the specified request.
     *
     * @param request Request to process
     * @return The contents of the response
     * @throws VolleyError on errors
     */
    NetworkResponse execute(Request<?> request) throws VolleyError;
}
