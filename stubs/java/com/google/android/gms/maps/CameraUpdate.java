/* Stand-in for Google Maps (com.google.android.gms.maps): plain replacement for what only the
   Google Play services app provides. A change of the camera: a new target, a new zoom, or both. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** null keeps the current target. */
    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition.Builder()
                .target(target != null ? target : camera.target)
                .zoom(Float.isNaN(zoom) ? camera.zoom : zoom)
                .build();
    }
}
