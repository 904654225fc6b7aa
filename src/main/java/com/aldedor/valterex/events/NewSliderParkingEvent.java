package com.aldedor.valterex.events;

import com.aldedor.valterex.model.Parking;

import java.util.ArrayList;

/**
 * Event carrying a new list of parkings for the slider.
 */
public class NewSliderParkingEvent {

    private ArrayList<Parking> mNewNavParkings = null;

    public NewSliderParkingEvent(ArrayList<Parking> parkings) {
        // The list is kept by reference, so later changes to it are visible to receivers.
        mNewNavParkings = parkings;
    }

    public ArrayList<Parking> getNewNavParkings() {
        return mNewNavParkings;
    }
}
