/*
 * Event naming the card to navigate to by its string id.
 */
package com.aldedor.valterex.events;

public class NavigateToCardEvent {

    private String id;
    public NavigateToCardEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
