/*
 * Holds constant on/off switches that callers read at compile time.
 */
package unnamed;

// Compile-time feature flags.
public class FeatureFlags {

    public static final boolean VERBOSE_LOGGING = false;

    public static final boolean ANALYTICS_ENABLED = true;
}
