/*
 * Holds a parking spot's place, state and time stamp, built from a JSON object or restored from a
 * Parcel. State and time stamp drive all the time logic: a vacating spot frees at its time stamp,
 * while any other state stays valid for five minutes after it. The pin icon, expiry, pulsating
 * flag and next refresh delay are each derived from those two values against the current clock.
 * The map marker is attached by callers and is not written to the Parcel, so it is lost on a round
 * trip.
 */
package com.aldedor.valterex.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldedor.valterex.R;
import com.google.android.gms.maps.model.Marker;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking implements Parcelable {
    private String parking_id;
    private String state;
    private String time;
    private String street;
    private String city;
    private Double latitude;
    private Double longitude;
    /**
     * Compared with 1500 in isInValuableParkingsCircle and used by the distance comparator; it
     * keeps whatever unit the JSON "distance" field uses.
     */
    private long distance;
    /**
     * Milliseconds; for a vacating spot it marks when the spot frees, otherwise the start of the
     * five-minute validity window.
     */
    private long timeStamp;
    public static final String STATE_VACATED = "vacated";
    public static final String STATE_VACATING = "vacating";
    public static final String STATE_UNKNOWN = "unknown";
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long VACATED_MIN_MILLIS = 5 * 60 * 1000;
    private boolean selected;
    private boolean isInNavSlider;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    private Marker marker;

    public Parking() {
    }

    /**
     * The opt getters yield defaults instead of throwing when a key is missing, so a partial
     * object still parses.
     */
    public static Parking parse(JSONObject object) throws JSONException {
        Parking parking = new Parking();
        parking.setParking_id(object.optString("id"));
        parking.setLatitude(object.optDouble("latitude"));
        parking.setLongitude(object.optDouble("longitude"));
        parking.setState(object.optString("state"));
        // The JSON time stamp is in seconds and is stored in milliseconds, e.g. 90 becomes 90000.
        parking.setTimeStamp(object.optLong("timestamp") * 1000);
        parking.setTime(object.optString("time"));
        parking.setDistance(object.optLong("distance"));
        parking.setStreet(object.optString("street"));
        parking.setCity(object.optString("city"));
        return parking;
    }

    @Override
    public String toString() {
        return "Parking{" +
                "parking_id=" + parking_id +
                ", state='" + state + '\'' +
                ", time='" + time + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", timeStamp=" + timeStamp +
                ", marker=" + marker +
                ", vacating In=" + vacatingIn() +
                ", vacated for=" + vacatedFor() +
                '}';
    }

    public String getParking_id() {
        return parking_id;
    }

    public void setParking_id(String parking_id) {
        this.parking_id = parking_id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Positive while the time stamp is still ahead of now; vacatedFor returns the same value
     * negated.
     */
    public long vacatingIn() {
        return timeStamp - System.currentTimeMillis();
    }

    public long vacatedFor() {
        return System.currentTimeMillis() - timeStamp;
    }

    public boolean isVacating() {
        // state must not be null here; parse sets it from optString, which does not return null.
        return this.state.equals(STATE_VACATING);
    }

    public boolean isVacated() {
        return this.state.equals(STATE_VACATED);
    }

    public long getExpiryTimeStamp() {
        // Example: a spot stamped at T expires at T if vacating, otherwise at T + 300000.
        if (isVacating()) return timeStamp;
        else return timeStamp + VACATED_MIN_MILLIS;
    }

    public boolean isExpired() {
        // A vacating spot never counts as expired; any other state expires once five minutes have
        // passed since its time stamp.
        return (!isVacating() && getExpiryTimeStamp() <= System.currentTimeMillis());
    }

    public Location getLocation() {
        Location location = new Location("CarJump");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Returns the delay until the next refresh, computed from the time left until expiry; a minute
     * or less left in a non-vacated state is returned unchanged.
     */
    public long getNextUpdateInterval() {
        long nextUpdateInterval = getExpiryTimeStamp() - System.currentTimeMillis();
        if (isVacated()) {
            // Example: vacated 2 minutes ago leaves 180000 ms to expiry, and 180000 % 300000 =
            // 180000.
            nextUpdateInterval = nextUpdateInterval % VACATED_MIN_MILLIS;
        } else if (nextUpdateInterval > 60 * 1000) {
            if (nextUpdateInterval <= 5 * 60 * 1000) {
                // Example: 3 minutes left gives 180000 - 60000 = 120000, waking when one minute
                // remains, the point where isInPulsatingState turns true.
                nextUpdateInterval = nextUpdateInterval - 60 * 1000;
            } else {
                // Example: 12 minutes left gives 720000 % 300000 = 120000, waking when 10 minutes
                // remain.
                nextUpdateInterval = nextUpdateInterval % (5 * 60 * 1000);
            }
        }

        return nextUpdateInterval;
    }

    public static Comparator<Parking> ParkingDistanceComparator
            = new Comparator<Parking>() {
        // Orders spots by ascending distance.
        public int compare(Parking p1, Parking p2) {
            return compareByDistance(p1, p2);
        }

        public int compareByDistance(Parking p1, Parking p2) {
            return (int) (p1.getDistance() - p2.getDistance());
        }
    };

    public boolean isInPulsatingState() {
        long expiryTimeDiff = getExpiryTimeStamp() - System.currentTimeMillis();
        // True only for a vacating spot within its last minute, and still true once its time stamp
        // has passed, since the difference is then negative.
        return (isVacating() && expiryTimeDiff <= (60 * 1000));
    }

    public boolean isInValuableParkingsCircle() {
        return distance <= 1500;
    }

    /**
     * Spots outside the nav slider always get the out-of-range pin. Vacating ones pick by time
     * left, e.g. 7 minutes gives free_in_10 and 3 minutes free_in_5. Every other state gets
     * free_since_5.
     */
    public int getPinId() {
        if (!isInNavSlider()) {
            return R.drawable.ic_out_of_range;
        } else {
            if (isVacating()) {
                long vacatingInTime = vacatingIn();
                if (vacatingInTime > 5 * 60 * 1000) {
                    return R.drawable.free_in_10;
                } else {
                    return R.drawable.free_in_5;
                }
            } else return R.drawable.free_since_5;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read the fields in exactly this order and with these types;
        // the marker is not written.
        dest.writeString(this.parking_id);
        dest.writeString(this.state);
        dest.writeString(this.time);
        dest.writeString(this.street);
        dest.writeString(this.city);
        // A presence byte precedes each nullable coordinate: 0 means null with no double after it,
        // 1 means a double follows.
        if (this.latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.latitude);
        }
        if (this.longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.longitude);
        }
        dest.writeLong(this.distance);
        dest.writeLong(this.timeStamp);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeByte(isInNavSlider ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel field for field; changing one without the other misaligns every later
     * read.
     */
    protected Parking(Parcel in) {
        this.parking_id = in.readString();
        this.state = in.readString();
        this.time = in.readString();
        this.street = in.readString();
        this.city = in.readString();
        if (in.readByte() == 0) {
            this.latitude = null;
        } else {
            this.latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.longitude = null;
        } else {
            this.longitude = in.readDouble();
        }
        this.distance = in.readLong();
        this.timeStamp = in.readLong();
        this.selected = in.readByte() != 0;
        this.isInNavSlider = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Parking> CREATOR = new Parcelable.Creator<Parking>() {
        public Parking createFromParcel(Parcel source) {
            return new Parking(source);
        }

        public Parking[] newArray(int size) {
            return new Parking[size];
        }
    };

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isInNavSlider() {
        return isInNavSlider;
    }

    public void setInNavSlider(boolean isInNavSlider) {
        this.isInNavSlider = isInNavSlider;
    }
}
