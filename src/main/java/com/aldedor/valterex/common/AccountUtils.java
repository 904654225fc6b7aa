/*
 * Static helpers over private SharedPreferences files. One boolean records whether the wizard was
 * completed, and a logout helper wipes two preference files. Every write uses apply(), so it is
 * visible in memory at once and reaches disk asynchronously.
 */
package com.aldedor.valterex.common;

import android.content.Context;

public class AccountUtils {

    public static final String SHARED_PREF_BASIC_INFO = "com.allianz.parking.SHARED_PREF_BASIC_INFO";

    public static final String PREF_WIZARD = "mobi.valterexWIZARD";

    public static final String PREF_WIZARD_VIEW = PREF_WIZARD + ".VIEW";

    public static void wizardDone(final Context context) {
        context.getSharedPreferences(PREF_WIZARD, Context.MODE_PRIVATE).edit().putBoolean(PREF_WIZARD_VIEW, true).apply();
    }

    public static boolean getWizardDone(final Context context) {
        return context.getSharedPreferences(PREF_WIZARD, Context.MODE_PRIVATE).getBoolean(PREF_WIZARD_VIEW, false);
    }

    /**
     * Clears both the basic-info file and the "LOGIN" file. The wizard file is separate, so a
     * completed wizard survives this call.
     */
    public static void deleteLoginData(final Context context) {
        context.getSharedPreferences(SHARED_PREF_BASIC_INFO, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().clear().apply();
    }

}
