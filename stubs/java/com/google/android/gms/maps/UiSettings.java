/* Stand-in for Google Maps (com.google.android.gms.maps): plain replacement for what only the
   Google Play services app provides. The map's own controls: here only the my-location button (drawn by MapView in its top right corner
   while the my-location layer is on; a tap on it centres the camera on the device's location). */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView mapView;
    boolean myLocationButtonEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        mapView.invalidate();
    }
}
