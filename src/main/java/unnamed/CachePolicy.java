package unnamed;

/**
 * Determines how the cache is handled.
 */
public enum CachePolicy {
    /**
     * USE_CACHE returns a cached entry if present; SKIP_CACHE_LOOKUP bypasses it.
     */
    USE_CACHE,

    SKIP_CACHE_LOOKUP,

    IGNORE_CACHE_EXPIRATION,
}
