// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// which can't run here: the fused client hands on the positions of Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
