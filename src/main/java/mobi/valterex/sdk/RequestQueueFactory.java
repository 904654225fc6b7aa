/*
 * Creates a RequestQueue whose processor makes one HttpURLConnection attempt per call, while the
 * queue repeats attempts according to each request's retry policy. An attempt applies the policy's
 * timeout, the method, headers and body, then collects the status, the first value of each header
 * and the body. Any status outside 2xx throws a VolleyError. Read buffers come from one pool
 * shared by every queue built here.
 */
package mobi.valterex.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the SDK's request queue, which sends its requests over HttpURLConnection.
 */
public class RequestQueueFactory {
    private static final ByteArrayPool POOL = new ByteArrayPool(4096);

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(new RequestProcessor() {
            @Override
            public NetworkResponse execute(Request<?> request) throws VolleyError {
                return RequestQueueFactory.execute(request);
            }
        });
    }

    /**
     * One attempt with the retry policy's current timeout. A status outside 2xx throws with the
     * answer attached; a failure without an answer throws without one.
     */
    private static NetworkResponse execute(Request<?> request) throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The timeout is read on every attempt, so a policy that raises it in retry lengthens
            // the next try.
            int timeoutMs = request.getRetryPolicy().getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            // Method 1 sends POST; every other value sends GET.
            connection.setRequestMethod(request.getMethod() == 1 ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is left out;
                // only the first value of a repeated header is kept.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            NetworkResponse response = new NetworkResponse(status,
                    read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()), headers);
            if (status < 200 || status > 299) {
                // VolleyError is not an IOException, so it passes the catch below with its answer
                // attached, and the queue does not retry it; a 304, for instance, also ends here.
                throw new VolleyError(response);
            }
            return response;
        } catch (IOException e) {
            // No answer is attached, which lets the queue's retry policy decide on another
            // attempt.
            throw new VolleyError(e.getClass().getSimpleName(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        byte[] buffer = POOL.obtain(1024);
        try (InputStream stream = in) {
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // The buffer goes back to the pool even when reading throws.
            POOL.recycle(buffer);
        }
        return bytes.toByteArray();
    }
}
