/* Stand-in for smart-location-lib (io.nlopez.smartlocation, not served by any registry):
   the callback that receives each location fix. */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);
}
