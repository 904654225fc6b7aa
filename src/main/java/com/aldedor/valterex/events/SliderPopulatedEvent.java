/*
 * Immutable event reporting the slider's width and height once it has been populated.
 */
package com.aldedor.valterex.events;

public class SliderPopulatedEvent {

    private final int mSliderWidth;
    private final int mSliderHeight;

    public SliderPopulatedEvent(int width, int height){
        mSliderWidth = width;
        mSliderHeight = height;
    }
    public int getSliderWidth() {
        return mSliderWidth;
    }

    public int getSliderHeight() {
        return mSliderHeight;
    }
}
