package unnamed;

/**
 * Immutable snapshot of one cached response; every field is final and set once in the constructor.
 */
public class CacheEntry {
    public final CacheRequest request;
    public final CacheHeaders headers;
    public final CacheMetadata metadata;
    public final CacheOptions options;

    public final CacheLocation body;
    public final CacheStatus status;
    public final long expiryTime;

    public final int version;
    public final int size;

    public CacheEntry(long expiryTime, CacheRequest request, CacheHeaders headers, CacheLocation body,
                      CacheStatus status, CacheMetadata metadata, CacheOptions options, int version, int size) {
        this.expiryTime = expiryTime;
        this.request = request;
        this.headers = headers;
        this.body = body;
        this.status = status;
        this.version = version;
        this.size = size;
        this.metadata = metadata;
        this.options = options;
    }

    /**
     * An entry whose expiry time equals now is still valid; it expires only once now passes it.
     */
    public boolean isExpired(long now) {
        return expiryTime < now;
    }
}
