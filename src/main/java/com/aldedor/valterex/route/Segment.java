/*
 * Plain mutable holder for one route step: an instruction, its start point, an integer length and
 * a double distance, each filled through setters after construction.
 */
package com.aldedor.valterex.route;

import com.google.android.gms.maps.model.LatLng;

/**
 * Class presenting a segment of the route, with instruction for travelling this segment and its length.
 */
public class Segment {
    /**
     * Fields left unset keep Java defaults: null instruction and start, zero length and distance.
     */
    private String instruction;

    private LatLng start;

    private int length;
    private double distance;

    public void setInstruction(String s) {
        instruction = s;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setPoint(LatLng point) {
        start = point;
    }

    public LatLng startPoint() {
        return start;
    }

    /**
     * Copies every field one by one; the new segment shares the same start LatLng reference rather
     * than a new one.
     */
    public Segment copy() {
        Segment segment = new Segment();
        segment.start = start;
        segment.instruction = instruction;
        segment.length = length;
        segment.distance = distance;
        return segment;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
