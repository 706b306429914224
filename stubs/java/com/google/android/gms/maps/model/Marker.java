/* Stand-in for Google Maps (com.google.android.gms.maps.model): plain replacement for what only the
   Google Play services app provides. A marker on a map, made by GoogleMap.addMarker; remove() takes it off. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private final Runnable onRemove;

    /** For GoogleMap.addMarker: onRemove takes the marker off its map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        onRemove.run();
    }
}
