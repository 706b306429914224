/*
 * Shows an automation's position on a Google map as a marker with a red circle of the automation's
 * radius, and lets a master user move it by tapping the map. onCreate reads the Automazione from
 * the intent and requests the map asynchronously. onMapReady then centres on the saved coordinates
 * or, if there are none, on a device fix. When a last known fix is used or a point is tapped, it
 * also writes latitude, longitude and address into the object. Marker and circle live in fields so
 * each tap replaces the previous pair, and the save button, shown only to masters, returns the
 * edited object as the activity result.
 */
package it.valvabex.mykinggate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import entita.Automazione;

import java.util.List;
import java.util.Locale;

import model.MyButton;
import model.MyTextView;

public class MapsActivityAutomazione extends AppCompatActivity implements OnMapReadyCallback , View.OnClickListener{

    /**
     * Null until onMapReady runs, which is why the recentre handler in onClick checks it before
     * use.
     */
    private GoogleMap mMap;
    Automazione automazione;
    public MyTextView title, text_left, text_right;
    MyButton button_salva;
    /**
     * The marker and circle currently drawn; kept so a tap can remove them first and the map never
     * shows more than one pair.
     */
    Marker marker;
    Circle circle;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_automazione);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        text_left = findViewById(R.id.text_left);
        text_right = findViewById(R.id.text_right);
        title = findViewById(R.id.title);
        button_salva = findViewById(R.id.button_salva);
        // The caller must pass the automation under the "automazione" extra; this instance is
        // edited here and sent back under the same key on save.
        automazione = (Automazione)getIntent().getExtras().get("automazione");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so all drawing and location handling waits until the map
        // exists.
        mapFragment.getMapAsync(this);

        text_right.setOnClickListener(this);
        text_left.setOnClickListener(this);
        button_salva.setOnClickListener(this);

        // Non-masters only view the position: they get no save button here and no tap listener in
        // onMapReady.
        if(!automazione.isMaster())
            button_salva.setVisibility(View.GONE);

    }


    /**
     * Called once the map is ready: shows the automation's saved position, or the device's
     * last known location when none is saved, and lets the master pick a new position by tapping.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // A position counts as saved unless both coordinates are zero, as on the detail screen;
        // 0,0 takes the device-location branch instead.
        if(automazione.getLat()!=0 || automazione.getLng()!=0){

            // The provider string is only a label; wrapping the saved coordinates in a Location
            // lets them reuse initMap like a device fix.
            Location location = new Location("automazione_provider");
            location.setLatitude(automazione.getLat());
            location.setLongitude(automazione.getLng());

            initMap(location);

        } else {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // enabledOnly is true, so this yields a provider that is currently enabled, or null
            // when none is.
            String bestProvider = locationManager.getBestProvider(criteria, true);

            // Without either location permission, or with no enabled provider, no fix is read: no
            // marker is drawn and the camera is not moved, but the master can still tap a position.
            boolean locate = bestProvider != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            Location location = locate ? locationManager.getLastKnownLocation(bestProvider) : null;
            if (location != null) {
                automazione.setLat(location.getLatitude());
                automazione.setLng(location.getLongitude());
                // The geocoder lookup runs synchronously; when it fails the address becomes an
                // empty string.
                automazione.setIndirizzo(getCompleteAddressString(automazione.getLat(), automazione.getLng()));
                initMap(location);

            } else if (locate) {
                // Repeats the permission test immediately before requestSingleUpdate; since locate
                // already implies a permission, this return is not reached on this path.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // With no cached fix, asks for one; the null looper delivers the callback on the
                // calling thread's looper. That fix only positions marker and camera and leaves
                // the automation's coordinates unchanged.
                locationManager.requestSingleUpdate(bestProvider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        initMap(location);

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            }

        }

        // Repositioning by tap is offered to masters only.
        if(automazione.isMaster()){

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Removes the pair drawn by initMap or by an earlier tap, so exactly one
                    // marker and circle remain.
                    if(marker!=null)
                        marker.remove();
                    if(circle!=null)
                        circle.remove();
                    marker = mMap.addMarker(new MarkerOptions().position(latLng).title(automazione.getName()));
                    circle = mMap.addCircle(new CircleOptions()
                            .center(latLng)
                            .radius(automazione.getRadius())
                            .strokeColor(getResources().getColor(R.color.coloreRossoBollo))
                            .fillColor(getResources().getColor(R.color.coloreRossoBollo)));

                    // The new coordinates go into the automation at once but reach the caller only
                    // if save is pressed; closing with text_right discards them.
                    automazione.setLat(latLng.latitude);
                    automazione.setLng(latLng.longitude);

                    automazione.setIndirizzo(getCompleteAddressString(latLng.latitude, latLng.longitude));

                }
            });

        }

        // The blue location dot needs a location permission; the built-in button is hidden because
        // text_left does the recentring.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

    }


    /**
     * Draws the marker and the filled circle (radius in metres, per CircleOptions) at the given
     * fix, then centres the camera on it.
     */
    private void initMap(Location location){

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        marker = mMap.addMarker(new MarkerOptions().position(position).title(automazione.getName()));
        circle = mMap.addCircle(new CircleOptions()
                .center(position)
                .radius(automazione.getRadius())
                .strokeColor(getResources().getColor(R.color.coloreRossoBollo))
                .fillColor(getResources().getColor(R.color.coloreRossoBollo)));

        CameraUpdate center = CameraUpdateFactory.newLatLng(position);
        // The centre is applied instantly and the zoom to level 15 is animated from there.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
    }

    @Override
    public void onClick(View view) {
        // Closes without setting a result, so the caller receives RESULT_CANCELED and no edits.
        if(view.getId()==R.id.text_right){

            finish();

        } else if(view.getId()==R.id.button_salva){

            Intent intent = new Intent();
            intent.putExtra("automazione", automazione);
            setResult(RESULT_OK, intent);
            finish();

        } else if(view.getId()==R.id.text_left){

            // Recentres on the map's own location dot; nothing happens before the map is ready,
            // without permission, or while that dot has no location yet.
            if(mMap != null){
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));

                myLocation = mMap.getMyLocation();
                if(myLocation == null){
                    return;
                }

                // Uses the same zoom level 15 as initMap, so recentring matches the initial view.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                        .zoom(15)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }
    }

    /**
     * Reverse-geocodes one result into "address line, locality", for example "Via Roma 1" and
     * "Torino" give "Via Roma 1, Torino"; a null locality is appended as "null". An empty result
     * list makes get(0) throw, and the catch then returns "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                strAdd = ((addresses.size() > 0)? addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() : "");
                Log.w("My Current loction address", strReturnedAddress.toString());
            } else {
                Log.w("My Current loction address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loction address", "Canont get Address!");
        }

        return strAdd;
    }

}
