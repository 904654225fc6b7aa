package unnamed;

/**
 * A request for sending a PUT request to a server.
 */
public class PutRequest extends BaseRequest {

    /**
     * Creates a PUT request.
     */
    public PutRequest(RequestQueue2 queue, String url, String requestBody, ResponseListener listener) {
        // Fixes the method to PUT; everything else is handled by the base request.
        super(queue, url, requestBody, listener, HttpMethod.PUT);
    }
}
