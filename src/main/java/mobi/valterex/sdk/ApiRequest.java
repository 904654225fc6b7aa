/*
 * Sends a JSON body encoded as UTF-8 and parses the answer's bytes as a UTF-8 JSON object. A reply
 * that is not a JSON object becomes an error response, so the error listener is called instead of
 * the listener.
 */
package mobi.valterex.sdk;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request with a JSON body whose answer is a JSON object.
 */
public class ApiRequest extends Request<JSONObject> {
    private final String body;
    private final Response.Listener<JSONObject> listener;

    public ApiRequest(int method, String url, JSONObject body,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A JSONObject is serialized once here; a null body means no body is sent.
        this(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    public ApiRequest(int method, String url, String body,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            // This error has no networkResponse even though the server answered.
            return Response.error(new VolleyError("Unreadable JSON answer", e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Runs on the main thread, and only for successful parses.
        listener.onResponse(response);
    }
}
