package unnamed;

/**
 * Provides CacheEntries, optionally according to a cache policy.
 */
public interface CacheStore {
    /**
     * Returns an entry using the store's default handling.
     */
    CacheEntry getEntry();

    CacheEntry getEntryWithPolicy(CachePolicy policy);
}
