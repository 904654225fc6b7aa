/*
 * Builds request URLs for the app's API and for a few outside services by joining a host, a path
 * constant and query parameters. HOST is fixed when the class loads: it comes from the
 * "valterex.server" system property when that is set, and otherwise from DebugFlags.PRODUCTION.
 * The same property, when set, also replaces the geocoding and mailing-list hosts.
 * getAuthorizationKeyParam keeps its header value in a static field after the first successful
 * read. parkingsUrl appends device and app details from getDeviceParams, and each of those values
 * goes through getEncoded.
 */
package com.aldedor.valterex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import mobi.valterex.sdk.Valterex;

/**
 * This class holds all the URLs used all over the app.
 * 
 * 
 */
public class Url {
    /**
     * <code>WEB_URL</code> This is the host url for the website.
     */
    public static final String WEB_URL = "http://www.service.example/";

    /**
     * <code>HOST</code> This is the API host url. This will change depending on
     * the <code>PRODUCTION</code> property.
     */
    public static final String HOST = System.getProperty("valterex.server", DebugFlags.PRODUCTION ? "https://api.service.example/" : "https://api-staging.service.example/");

    /**
     * A path relative to HOST that only APP_UPDATE uses; the v3 paths are joined straight to HOST.
     */
    public static final String BASE_API = "apiserver/index.php/valterex/api/";

    /**
     * <code>HEADER_AUTHORIZATION_KEY</code> This key is used to add the Authorization header
     * to requests sent to the API server.
     */
    public static final String HEADER_AUTHORIZATION_KEY = "Authorization";

    /**
     * An empty string means "not loaded yet"; the getter treats null the same way.
     */
    private static String mAuthorizationKey = "";

    /**
     * A trailing "?" lets the first parameter follow directly, and a trailing "/" lets an id
     * follow.
     */
    public static final String PARK_ME_INFO = "v3/parkings?";
    public static final String APP_UPDATE = BASE_API + "app_updates?";
    public static final String UPDATE_VEHICLE_TYPE = "v3/recorded_trips/";

    public static final String ACCEPT_T_AND_C = "v3/terms_and_conditions/accept/";

    /**
     * Returns the Authorization header value built from the "mobi.valterex.sdk.api.key" manifest
     * meta-data. When the package has no meta-data, the read fails, and the method returns "" and
     * tries again on later calls. When the meta-data exists but the key does not, the cached value
     * is "Token token=null".
     */
    public static String getAuthorizationKeyParam(Context pContext) {
        // The manifest is read again on every call until a non-empty value is stored.
        if (mAuthorizationKey == null || mAuthorizationKey.equals("")) {
            try {
                ApplicationInfo ai = null;

                ai = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                // Joining a null key gives a non-empty string, so the check above never reloads
                // it.
                mAuthorizationKey = "Token token=" + aBundle.getString("mobi.valterex.sdk.api.key");

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mAuthorizationKey;
    }

    /**
     * For example, user 42 with an English locale gives HOST +
     * "apiserver/index.php/valterex/api/app_updates?user_id=42&lang=en&version=" + versionName +
     * "&platform=1&store_id=" + package; the arguments are inserted as given.
     */
    public static final String appUpdate(Context pContext, String pUserId) throws PackageManager.NameNotFoundException {
        return HOST + APP_UPDATE + "user_id=" + pUserId +
                "&lang=" + Locale.getDefault().getLanguage() +
                "&version=" + pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName +
                "&platform=1" +
                "&store_id=" + pContext.getPackageName();
    }

    /**
     * A trip id of 17 gives HOST + "v3/recorded_trips/17".
     */
    public static final String updateVehicleType(String tripId) {
        return HOST + UPDATE_VEHICLE_TYPE + tripId;
    }

    public static final String acceptTAndC() {
        return HOST + ACCEPT_T_AND_C;
    }

    /**
     * Doubles are appended in Java's default text form, so 12.5 becomes "12.5" but 0.0001 becomes
     * "1.0E-4". The device block begins with "&", so it continues the same query.
     */
    public static String parkingsUrl(Context context, long userId,
                                     double longitude, double latitude,
                                     double userLongitude, double userLatitude) {
        StringBuilder sb = new StringBuilder();
        sb.append(HOST);
        sb.append(PARK_ME_INFO);
        sb.append("userId=");
        sb.append(userId);
        sb.append("&longitude=");
        sb.append(longitude);
        sb.append("&latitude=");
        sb.append(latitude);
        sb.append("&user_longitude=");
        sb.append(userLongitude);
        sb.append("&user_latitude=");
        sb.append(userLatitude);
        sb.append(getDeviceParams(context));

        return sb.toString();
    }

    public static String directionUri(double fromLat, double fromLng) {
        // Both coordinates go into q as "lat,lng".
        return "google.navigation:q=" + fromLat + "," + fromLng;
    }

    public static final String searchLocationLatLng(String address) {
        // The address and the locale's country code are inserted as given, without encoding.
        return System.getProperty("valterex.server", "http://maps.googleapis.com/") + "maps/api/geocode/json?address=" + address + "&sensor=true&region=" + Locale.getDefault().getCountry();
    }

    /**
     * Both default hosts end in "/", so uri is given without a leading slash, as in "v3/parkings".
     */
    public static String prependHost(String uri) {
        return HOST + uri;
    }

    public static String getQueryUrl(String pUrl, String pValue) {
        // Uri.Builder encodes the value and appends q even when the URL already has one.
        return Uri.parse(pUrl).buildUpon().appendQueryParameter("q", pValue).build().toString();
    }

    public static String getQueryUrl(String pUrl, String key, String value) {
        return Uri.parse(pUrl).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    public static String addParams(String key, String param) {
        // Plain joining, so "icon_" and "3" give "icon_3.png".
        return key + param + ".png";
    }

    public static String addParams(String url, Map<String, String> params) {
        // Parameters are appended in the map's key iteration order, and each value is encoded by
        // Uri.Builder.
        Object[] keys = params.keySet().toArray();
        Uri.Builder b = Uri.parse(url).buildUpon();
        for (Object key : keys) {
            b.appendQueryParameter((String) key, params.get(key));
        }
        return b.build().toString();
    }

    public static final String getMailChimpRewardUrl(){
        StringBuilder sb = new StringBuilder();
        // The property, when set, replaces the whole host root in front of the fixed path.
        sb.append(System.getProperty("valterex.server", "https://us8.api.mailchimp.com/") + "2.0/lists/subscribe");

        return sb.toString();
    }

    /**
     * Each value except the literal platform name is encoded. Any exception in the outer block
     * returns "", which drops every device parameter. A missing package entry drops only the
     * app_version and app_build pair.
     */
    private static String getDeviceParams(Context context) {
        StringBuilder sb;
        try {
            sb = new StringBuilder();
            sb.append("&device_id=");
            sb.append(getEncoded(Valterex.getInstance(context).getDeviceIdentifier()));
            sb.append("&platform=");
            sb.append("android");
            sb.append("&platform_version=");
            sb.append(getEncoded(Build.VERSION.RELEASE));
            sb.append("&app_id=");
            sb.append(getEncoded(context.getPackageName()));
            sb.append("&device_model=");
            sb.append(getEncoded(Build.MODEL));
            sb.append("&device_vendor=");
            sb.append(getEncoded(Build.BRAND));
            sb.append("&sdk_version=");
            sb.append(getEncoded("2.1.0"));

            try{
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String appVersion = getEncoded(pInfo.versionName);
                String buildVersion = getEncoded(String.valueOf(pInfo.versionCode));
                sb.append("&app_version=");
                sb.append(appVersion);
                sb.append("&app_build=");
                sb.append(buildVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            sb = new StringBuilder();
        }
        return sb.toString();
    }

    /**
     * Returns "" if UTF-8 is unavailable. Spaces become "+", so "Pixel 5" gives "Pixel+5". A null
     * value throws a NullPointerException that this method does not catch.
     */
    private static String getEncoded(String value) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }
}
