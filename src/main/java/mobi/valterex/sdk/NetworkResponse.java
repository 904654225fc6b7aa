package mobi.valterex.sdk;

import java.util.Map;

/**
 * An HTTP answer: status code, raw body and headers (one value per name).
 */
public class NetworkResponse {
    public final int statusCode;
    /**
     * Empty, not null, when the connection gave no stream. For a repeated header only the first
     * value is kept.
     */
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
