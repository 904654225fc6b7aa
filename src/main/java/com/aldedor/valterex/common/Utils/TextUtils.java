package com.aldedor.valterex.common.Utils;

/**
 * Holds shared text constants and has no instance state.
 */
public class TextUtils {


    /**
     * Contact email of the developer team.
     */
    public static final String CONTACT_EMAIL = "support@company.example";
}
