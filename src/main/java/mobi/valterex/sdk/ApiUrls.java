/*
 * Builds the absolute endpoint URLs the SDK posts to by appending a fixed relative path to one
 * shared base URL. Every getter is a plain concatenation, so several kinds of event share one
 * endpoint and are told apart only by their request body.
 */
package mobi.valterex.sdk;

/**
 * Each URL is BASE_URL followed by a path. The system property "valterex.server" replaces the
 * base URL.
 */
public class ApiUrls {
    /**
     * Read once when the class is initialised, so setting the system property later has no effect.
     * The paths have no leading slash, so an override must end with '/'; a base ending in a slash
     * plus LICENSE_AUTH_PATH gives '<base>v3/licenses/authenticate'.
     */
    public static final String BASE_URL = System.getProperty("valterex.server", "https://api.sdkservice.example/");

    public static final String LICENSE_AUTH_PATH = "v3/licenses/authenticate";

    /**
     * All four event constants hold the same path, so the battery, exception, cancellation,
     * stamina and app-recreated getters return identical strings.
     */
    public static final String EVENTS_PATH_1 = "v3/events";
    public static final String EVENTS_PATH_2 = "v3/events";
    public static final String EVENTS_PATH_3 = "v3/events";
    public static final String EVENTS_PATH_4 = "v3/events";

    public static final String VACATED_PATH = "v3/parkings/vacated";
    public static final String VACATING_PATH = "v3/parkings/vacating";
    public static final String PARKED_PATH = "v3/parkings/parked";
    public static final String SEARCHING_PATH = "v3/parkings/searching";
    public static final String TRANSPORT_MODE_PATH = "v3/transport_mode_predictions";

    public static String getAuthenticateUrl() {
        return BASE_URL + LICENSE_AUTH_PATH;
    }

    public static String getTransportModeUrl() {
        return BASE_URL + TRANSPORT_MODE_PATH;
    }

    public static String getBatteryEventUrl() {
        return BASE_URL + EVENTS_PATH_1;
    }

    public static String getVacatedUrl() {
        return BASE_URL + VACATED_PATH;
    }

    public static String getVacatingUrl() {
        return BASE_URL + VACATING_PATH;
    }

    public static String getParkedUrl() {
        return BASE_URL + PARKED_PATH;
    }

    public static String getExceptionEventUrl() {
        return BASE_URL + EVENTS_PATH_2;
    }

    public static String getParkingCanceledUrl() {
        return BASE_URL + EVENTS_PATH_2;
    }

    public static String getSearchingUrl() {
        return BASE_URL + SEARCHING_PATH;
    }

    public static String getStaminaEventUrl() {
        return BASE_URL + EVENTS_PATH_2;
    }

    public static String getAppRecreatedUrl() {
        return BASE_URL + EVENTS_PATH_2;
    }
}
