package com.solrenex.mLayout;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Base activity that follows the device position while it is resumed and location permission is
 * granted. The newest position is kept for the whole process, so any screen can read it.
 */
public class AppMCGeoActivity extends AppCompatActivity {

    private static volatile Location currentLocation;

    private FusedLocationProviderClient fusedClient;
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            keep(locationResult.getLastLocation());
        }
    };

    /**
     * The last position received, null when none has come yet (or permission was never granted).
     * The argument is not used.
     */
    public static Location getCurrentLocation(Context context) {
        return currentLocation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        fusedClient.getLastLocation().addOnSuccessListener(this, AppMCGeoActivity::keep);
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(2000);
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    @Override
    protected void onPause() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient = null;
        }
        super.onPause();
    }

    // An older position than the one kept is ignored.
    private static void keep(Location location) {
        Location kept = currentLocation;
        if (location != null && (kept == null || location.getTime() >= kept.getTime())) {
            currentLocation = location;
        }
    }
}
