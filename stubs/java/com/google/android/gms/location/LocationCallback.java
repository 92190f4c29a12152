// Stand-in for Google Play services location's LocationCallback (play-services-location), which
// can't run here: FusedLocationProviderClient calls it with LocationManager's positions.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
