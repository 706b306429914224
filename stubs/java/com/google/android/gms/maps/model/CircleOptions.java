/* Stand-in for Google Maps (com.google.android.gms.maps.model): plain replacement for what only the
   Google Play services app provides. What GoogleMap.addCircle draws: a centre, a radius in metres and two colour values. */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        radius = radiusMeters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
