package com.aldedor.valterex.common;

/**
 * Build switch: true for the release build (production API host, no debug logs or alerts).
 */
public class DebugFlags {
    /**
     * A compile-time constant, so classes reading it must be rebuilt when it changes.
     */
    public static final boolean PRODUCTION = true;
}
