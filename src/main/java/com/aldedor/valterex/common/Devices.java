package com.aldedor.valterex.common;

import java.util.Arrays;
import java.util.List;

/**
 * Devices (by Build.DEVICE code name) whose users can take part in the incentive programme.
 */
public class Devices {
    private static final List<String> INCENTIVIZED_DEVICES = Arrays.asList(
            "hammerhead", "bullhead", "angler", "shamu", "zerofltexx", "zeroltexx", "herolte", "hero2lte");

    public static boolean isIncentivizedDevice(String deviceName) {
        // An exact, case-sensitive match; null gives false.
        return INCENTIVIZED_DEVICES.contains(deviceName);
    }
}
