// Stand-in for Google Play Services' GooglePlayServicesNotAvailableException (never thrown: the stand-in is present).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
