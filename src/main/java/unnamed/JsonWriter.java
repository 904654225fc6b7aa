package unnamed;

import org.json.JSONObject;

public interface JsonWriter {
    /**
     * Turns one record into its JSON form.
     */
    JSONObject toJson(CacheEntryRecord record);
}
