// Stand-in for Google Play Services' GooglePlayServicesRepairableException (never thrown: the stand-in is present).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
