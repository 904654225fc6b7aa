/*
 * Defines the three parking states. fromName looks one up by exact constant name and throws
 * IllegalArgumentException for any other name, and allValues returns a copy of all values.
 */
package mobi.valterex.sdk;

public class ParkingEvents {

    public enum ParkingEvent {
        VACATED,
        SEARCHING,
        PARKED;

        public static ParkingEvent fromName(String pName) {
            return Enum.valueOf(ParkingEvent.class, pName);
        }

        public static ParkingEvent[] allValues() {
            return values().clone();
        }
    }
}
