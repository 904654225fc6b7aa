/*
 * Transport modes passed to listeners, each holding an integer code.
 */
package mobi.valterex.sdk;

public enum VehicleType {
    UNDETERMINED(-1),
    CAR(0),
    OTHER(1);

    private int value;

    VehicleType(int val) {
        value = val;
    }
}
