/*
 * Wraps a pager page's tag, title and an attached Parking so the page can be passed through a
 * Parcel via CREATOR. A round trip keeps only tag and title, so the restored descriptor holds a
 * null Parking until setParking is called.
 */
package com.aldedor.valterex.common.cwac;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldedor.valterex.model.Parking;

public class ParkingDescriptor implements PageDescriptor {
    private String tag=null;
    private String title=null;
    private Parking parking=null;

    public static final Parcelable.Creator<ParkingDescriptor> CREATOR=new Parcelable.Creator<ParkingDescriptor>() {
        @Override
        public ParkingDescriptor createFromParcel(Parcel in) {
            return(new ParkingDescriptor(in));
        }

        @Override
        public ParkingDescriptor[] newArray(int size) {
            return(new ParkingDescriptor[size]);
        }
    };

    // The parking itself is not parcelled; only tag and title are restored.
    private ParkingDescriptor(Parcel in) {
        tag=in.readString();
        title=in.readString();
    }

    public ParkingDescriptor(String tag, String title, Parking parking) {
        this.tag=tag;
        this.title = title;
        this.parking = parking;
    }

    @Override
    public int describeContents() {
        return(0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Tag must be written before title, because the Parcel constructor reads the two strings
        // back in that same order.
        dest.writeString(tag);
        dest.writeString(title);
    }
    public String getTitle() {
        return(title);
    }
    public String getFragmentTag() {
        return(tag);
    }
    /**
     * Returns null on a descriptor rebuilt from a Parcel unless setParking has been called since.
     */
    public Parking getParking() {
        return parking;
    }
    public void setParking(Parking parking) {
        this.parking = parking;
    }
}
