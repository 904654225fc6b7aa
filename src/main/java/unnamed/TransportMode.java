/*
 * Names the transport categories used for trip classification, each with a lowercase label, and
 * converts them to VehicleType.
 */
package unnamed;

import mobi.valterex.sdk.VehicleType;

public enum TransportMode {
    CAR("car"), NON_CAR("non-car"), ALL("all"), UNDETERMINED("undetermined");
    private String label;

    /**
     * Matches the constant name exactly, not the label, and throws on unknown or null input.
     */
    public static TransportMode parse(String input) {
        return TransportMode.valueOf(TransportMode.class, input);
    }

    public static TransportMode[] valuesCopy() {
        return values().clone();
    }

    TransportMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


    /**
     * A case-insensitive name match that returns UNDETERMINED instead of throwing: "car" gives
     * CAR, but "non-car" gives UNDETERMINED because the name is NON_CAR.
     */
    public static TransportMode parseIgnoreCase(String raw) {
        TransportMode result = UNDETERMINED;
        for (TransportMode mode : valuesCopy()) {
            if (mode.toString().equalsIgnoreCase(raw)) {
                result = mode;
                break;
            }
        }
        return result;
    }

    /**
     * ALL and UNDETERMINED both map to VehicleType.UNDETERMINED.
     */
    public VehicleType toMode() {
        switch (this) {
            case CAR:
                return VehicleType.CAR;
            case NON_CAR:
                return VehicleType.OTHER;
            default:
                return VehicleType.UNDETERMINED;
        }
    }

}
