/* Stand-in for Google Maps (com.google.android.gms.maps.model): plain replacement for what only the
   Google Play services app provides. A circle on a map, made by GoogleMap.addCircle; remove() takes it off. */
package com.google.android.gms.maps.model;

public final class Circle {

    private final CircleOptions options;
    private final Runnable onRemove;

    /** For GoogleMap.addCircle: onRemove takes the circle off its map. */
    public Circle(CircleOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public void remove() {
        onRemove.run();
    }
}
