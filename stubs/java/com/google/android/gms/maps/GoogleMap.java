/* Stand-in for Google Maps (com.google.android.gms.maps): plain replacement for what only the
   Google Play services app provides. The state of one MapView: its markers, circles and camera, the click
   listener (called by MapView for a tap, with the tapped point) and the my-location layer, which follows
   Android's LocationManager (GPS and network providers) while it is on. Camera moves and animations take
   effect at once. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final float DEFAULT_ZOOM = 2f;

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    private final MapView mapView;
    private final LocationManager locationManager;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(DEFAULT_ZOOM).build();
    private OnMapClickListener onMapClickListener;

    private boolean myLocationEnabled;
    private boolean listening;
    private Location myLocation;
    private final LocationListener myLocationListener = location -> {
        myLocation = location;
        invalidate();
    };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        this.locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        this.uiSettings = new UiSettings(mapView);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, () -> {
            markers.remove(marker[0]);
            invalidate();
        });
        markers.add(marker[0]);
        invalidate();
        return marker[0];
    }

    public Circle addCircle(CircleOptions options) {
        Circle[] circle = new Circle[1];
        circle[0] = new Circle(options, () -> {
            circles.remove(circle[0]);
            invalidate();
        });
        circles.add(circle[0]);
        invalidate();
        return circle[0];
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
        invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        invalidate();
    }

    /** Same as moveCamera: the placeholder map does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Turns the my-location layer on or off; on needs the location permission (else SecurityException). */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startMyLocation();
        } else {
            stopMyLocation();
            myLocation = null;
        }
        invalidate();
    }

    /** The device's location shown by the my-location layer, or null while it is off or has no fix. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    boolean isMyLocationButtonShown() {
        return myLocationEnabled && uiSettings.myLocationButtonEnabled;
    }

    void click(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Called by MapView when its host resumes. */
    void resume() {
        if (myLocationEnabled) {
            startMyLocation();
        }
    }

    /** Called by MapView when its host pauses or is destroyed. */
    void pause() {
        stopMyLocation();
    }

    private void startMyLocation() {
        if (listening) {
            return;
        }
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                myLocation = last;
            }
            locationManager.requestLocationUpdates(provider, 1000L, 0f, myLocationListener, Looper.getMainLooper());
            listening = true;
        }
    }

    private void stopMyLocation() {
        if (listening) {
            locationManager.removeUpdates(myLocationListener);
            listening = false;
        }
    }

    private void invalidate() {
        mapView.postInvalidate();
    }
}
