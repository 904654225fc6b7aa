/*
 * Event naming the parking to navigate to by its string id.
 */
package com.aldedor.valterex.events;

public class NavigateToParkingEvent {

    private String id;
    public NavigateToParkingEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
