package com.aldedor.valterex.events;

public class TripSubmissionEvent {

    private int tripPrefsId;
    /**
     * Stores the trip preferences id as given.
     */
    public TripSubmissionEvent(int prefsId){
        tripPrefsId = prefsId;
    }

    public int getTripPrefsId() {
        return tripPrefsId;
    }
}
