/*
 * Event naming the slider card to update by its string id.
 */
package com.aldedor.valterex.events;

public class UpdateSliderCardEvent {

    private String id;
    public UpdateSliderCardEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
