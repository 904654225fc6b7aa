/*
 * Event naming the slider card to remove by its string id.
 */
package com.aldedor.valterex.events;

public class RemoveSliderCardEvent {

    private String id;
    public RemoveSliderCardEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
