package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts entries to and from JSON; reading needs a Session that writing does not.
 */
public interface CacheSerializer {
    JSONObject toJson(CacheEntry data) throws JSONException;
    CacheEntry fromJson(Session session, JSONObject object) throws JSONException;
}
